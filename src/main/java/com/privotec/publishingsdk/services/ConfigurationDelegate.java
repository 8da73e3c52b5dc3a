/*
 * A single callback announcing that the configuration has been loaded.
 */
package com.privotec.publishingsdk.services;

public interface ConfigurationDelegate {
    void onConfigurationLoaded();
}
