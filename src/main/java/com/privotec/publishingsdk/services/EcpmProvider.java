/*
 * Supplies a single eCPM figure as a float.
 */
package com.privotec.publishingsdk.services;

public interface EcpmProvider {
    float getEcpm();
}
