package com.privotec.publishingsdk.services;

/**
 * The rewarded videos that the game shows.
 */
public interface RewardedAdsService {
    boolean isAdReady();

    /**
     * Starts showing a ready video; false when none is ready or one is being shown.
     */
    boolean showAd();

    boolean isAdPlaying();
}
