/*
 * Takes configuration types and fetch listeners, then answers fetched values by key as strings or
 * maps.
 */
package com.privotec.publishingsdk.services;

import java.util.Map;

public interface ConfigurationFetcher {
    void addConfigurationType(String type);

    void addConfigurationFetcherDelegate(ConfigurationFetcherDelegate delegate);

    String getString(String key);

    Map<String, Object> getDictionary(String key);

    String[] getVunglePlacments();
}
