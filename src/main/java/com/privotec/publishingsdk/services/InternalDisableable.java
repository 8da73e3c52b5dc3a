package com.privotec.publishingsdk.services;

/**
 * A service that the SDK can turn off for a while and back on.
 */
public interface InternalDisableable {
    void disable();

    /**
     * Turns the service back on after disable.
     */
    void reset();
}
