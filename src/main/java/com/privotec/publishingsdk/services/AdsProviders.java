package com.privotec.publishingsdk.services;

import android.view.View;

/**
 * A banner ad network that RealAdsService loads by class name, through a constructor taking
 * (Activity, String adKey, String orientation).
 */
public interface AdsProviders {
    /**
     * Both the key and the placement id are given to the network together.
     */
    void setAdKey(String adKey, String placementId);

    View createAdView(AdsProvidersDelegate delegate);

    /**
     * The ad's width in dp.
     */
    int getWidth();

    /**
     * The ad's height in dp.
     */
    int getHeight();

    void requestAd();
}
