package com.google.android.gms.ads;

import android.content.Context;

/**
 * Stand-in for the Google Mobile Ads SDK (the ad network is not rebuilt): a full-screen ad. A load
 * answers as MobileAds says; show opens the ad and then closes it.
 */
public class InterstitialAd {
    private String mAdUnitId;
    private AdListener mListener;
    private volatile boolean mLoaded;

    public InterstitialAd(Context context) {
    }

    public void setAdUnitId(String adUnitId) {
        mAdUnitId = adUnitId;
    }

    public String getAdUnitId() {
        return mAdUnitId;
    }

    public void setAdListener(AdListener adListener) {
        mListener = adListener;
    }

    public void loadAd(AdRequest adRequest) {
        MobileAds.post(() -> {
            mLoaded = MobileAds.fills(mAdUnitId);
            if (mListener == null) {
                return;
            }
            if (mLoaded) {
                mListener.onAdLoaded();
            } else {
                mListener.onAdFailedToLoad(AdRequest.ERROR_CODE_NO_FILL);
            }
        });
    }

    public boolean isLoaded() {
        return mLoaded;
    }

    public void show() {
        if (!mLoaded) {
            return;
        }
        mLoaded = false;
        // Closes at once here; a real interstitial closes when the user dismisses it.
        MobileAds.post(() -> {
            if (mListener != null) {
                mListener.onAdOpened();
                mListener.onAdClosed();
            }
        });
    }

    public String getMediationAdapterClassName() {
        return MobileAds.ADAPTER;
    }
}
