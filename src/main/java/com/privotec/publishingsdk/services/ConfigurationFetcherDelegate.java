package com.privotec.publishingsdk.services;

public interface ConfigurationFetcherDelegate {
    /**
     * Called after each fetch; false when no configuration, fetched or cached, is available.
     */
    void onConfigurationFetched(boolean succeed);

    void onConnectivityChanged();
}
