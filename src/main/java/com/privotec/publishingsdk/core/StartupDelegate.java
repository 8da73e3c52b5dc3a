package com.privotec.publishingsdk.core;

import com.privotec.publishingsdk.services.ConsentFormType;

/**
 * The game's listener for the SDK start.
 */
public interface StartupDelegate {
    void onConfigurationReady();

    /**
     * Called at most once per ServiceManager, after the configuration loads.
     */
    void onPSDKReady();

    void onRemoteConsentModeReady(ConsentFormType consentFormType);
}
