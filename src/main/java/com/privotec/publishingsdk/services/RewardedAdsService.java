package com.privotec.publishingsdk.services;

/**
 * The rewarded videos that the game shows.
 */
public interface RewardedAdsService {
    boolean isAdPlaying();
}
