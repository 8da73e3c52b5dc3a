package com.google.android.gms.ads;

import android.content.Context;
import android.graphics.Color;
import android.view.View;

/**
 * Stand-in for the Google Mobile Ads SDK (the ad network is not rebuilt): a banner, drawn as a
 * plain solid strip. A load answers as MobileAds says.
 */
public class AdView extends View {
    private String mAdUnitId;
    private AdListener mListener;

    public AdView(Context context) {
        super(context);
        setBackgroundColor(Color.rgb(30, 110, 200));
    }

    public void setAdUnitId(String adUnitId) {
        mAdUnitId = adUnitId;
    }

    /**
     * The size is ignored here, unlike the real AdView.
     */
    public void setAdSize(AdSize adSize) {
    }

    public void setAdListener(AdListener adListener) {
        mListener = adListener;
    }

    public void loadAd(AdRequest adRequest) {
        MobileAds.post(() -> {
            if (mListener == null) {
                return;
            }
            if (MobileAds.fills(mAdUnitId)) {
                mListener.onAdLoaded();
            } else {
                mListener.onAdFailedToLoad(AdRequest.ERROR_CODE_NO_FILL);
            }
        });
    }

    public String getMediationAdapterClassName() {
        return MobileAds.ADAPTER;
    }
}
