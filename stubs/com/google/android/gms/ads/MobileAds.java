package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.ads.reward.RewardItem;
import com.google.android.gms.ads.reward.RewardedVideoAd;
import com.google.android.gms.ads.reward.RewardedVideoAdListener;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the Google Mobile Ads SDK (the ad network is not rebuilt). Every load answers on
 * the main looper with a fill, except for a missing or empty ad unit or one that a test has marked
 * with setNoFill, which gets no fill. A rewarded video plays for VIDEO_MS of the main looper's
 * time.
 */
public class MobileAds {
    static final String ADAPTER = "com.google.ads.mediation.admob.AdMobAdapter";
    public static final long VIDEO_MS = 1000;
    private static final Set<String> NO_FILL = ConcurrentHashMap.newKeySet();

    /** From now on, loads for this ad unit get no fill, or fills again. */
    public static void setNoFill(String adUnitId, boolean noFill) {
        if (noFill) {
            NO_FILL.add(adUnitId);
        } else {
            NO_FILL.remove(adUnitId);
        }
    }

    static boolean fills(String adUnitId) {
        return adUnitId != null && !adUnitId.isEmpty() && !NO_FILL.contains(adUnitId);
    }

    static void post(Runnable answer) {
        new Handler(Looper.getMainLooper()).post(answer);
    }

    public static RewardedVideoAd getRewardedVideoAdInstance(Context context) {
        return new RewardedVideoAd() {
            private RewardedVideoAdListener mListener;
            private volatile boolean mLoaded;

            @Override
            public void setRewardedVideoAdListener(RewardedVideoAdListener listener) {
                mListener = listener;
            }

            @Override
            public void loadAd(final String adUnitId, AdRequest adRequest) {
                post(() -> {
                    mLoaded = fills(adUnitId);
                    if (mLoaded) {
                        mListener.onRewardedVideoAdLoaded();
                    } else {
                        mListener.onRewardedVideoAdFailedToLoad(AdRequest.ERROR_CODE_NO_FILL);
                    }
                });
            }

            @Override
            public boolean isLoaded() {
                return mLoaded;
            }

            /** Plays the video: opened and started, then after VIDEO_MS completed, rewarded and closed. */
            @Override
            public void show() {
                if (!mLoaded) {
                    return;
                }
                mLoaded = false;
                post(() -> {
                    mListener.onRewardedVideoAdOpened();
                    mListener.onRewardedVideoStarted();
                });
                // The video ends after a fixed VIDEO_MS of main-looper time here, not when
                // playback ends as in the real SDK.
                new Handler(Looper.getMainLooper()).postDelayed(() -> {
                    mListener.onRewardedVideoCompleted();
                    mListener.onRewarded(new RewardItem() {
                    });
                    mListener.onRewardedVideoAdClosed();
                }, VIDEO_MS);
            }

            // Empty here; the real SDK releases the ad on destroy.
            @Override
            public void destroy(Context context) {
            }

            @Override
            public void pause(Context context) {
            }

            @Override
            public void resume(Context context) {
            }

            @Override
            public String getMediationAdapterClassName() {
                return ADAPTER;
            }
        };
    }
}
