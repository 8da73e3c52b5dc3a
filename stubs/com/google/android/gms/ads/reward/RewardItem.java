package com.google.android.gms.ads.reward;

/**
 * Stand-in for the Google Mobile Ads SDK (the ad network is not rebuilt): the reward of a video.
 */
public interface RewardItem {
}
