package com.privotec.publishingsdk.services;

/**
 * One interstitial ad network.
 */
public interface InterstitialsAdsProviders {
    /**
     * Asks for an ad; false when the request can't be made now.
     */
    boolean cacheAd();

    void show();

    void stopAds();

    String getAdNetwork();

    String getName();
}
