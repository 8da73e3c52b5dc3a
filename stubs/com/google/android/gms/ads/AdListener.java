package com.google.android.gms.ads;

/**
 * Stand-in for the Google Mobile Ads SDK (the ad network is not rebuilt): the listener of a
 * banner or an interstitial.
 */
public abstract class AdListener {
    public void onAdLoaded() {
    }

    public void onAdFailedToLoad(int errorCode) {
    }

    public void onAdOpened() {
    }

    public void onAdClosed() {
    }

    public void onAdLeftApplication() {
    }
}
