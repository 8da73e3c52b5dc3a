package com.privotec.publishingsdk.services;

/**
 * The game's listener for its rewarded videos.
 */
public interface RewardedAdsDelegate {
    void adIsReady();

    void adIsNotReady();

    void adWillShow();

    void adDidClose();

    void adShouldReward();

    void adShouldNotReward();
}
