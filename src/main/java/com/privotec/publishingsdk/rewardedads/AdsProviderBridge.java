package com.privotec.publishingsdk.rewardedads;

import android.app.Activity;

import com.privotec.publishingsdk.core.AppLifeCycleResumeState;
import com.privotec.publishingsdk.core.utils.ConfigurationFetcherHelper;

/**
 * One rewarded-video network, loaded by class name and set up with its provider's attributes.
 */
public interface AdsProviderBridge {
    /**
     * Called once, right after the no-argument constructor and before any other method reaches the
     * bridge.
     */
    void init(AdsProviderDelegate adsProviderDelegate, ConfigurationFetcherHelper adsConfigurationFetcherHelper, Activity activity);

    boolean isAdReady();

    boolean showAd();

    void onResume(AppLifeCycleResumeState appLifeCycleResumeState);

    void onPaused();

    String getName();

    String getAdNetwork();
}
