/*
 * Forwards the SDK's three startup callbacks to Unity as named messages through UnityUtils.
 * UnityUtils holds these messages until a listener game object is registered.
 */
package com.privotec.publishingsdk.unity;

import android.util.Log;

import com.privotec.publishingsdk.core.StartupDelegate;
import com.privotec.publishingsdk.services.ConsentFormType;

public class UnityStartupDelegate implements StartupDelegate {
    private static final String TAG = "UnityStartupDelegate";

    @Override
    public void onConfigurationReady() {
        Log.d(TAG, "onConfigurationReady");
        UnityUtils.psdkUnitySendMessage("OnConfigurationReady", "");
    }

    @Override
    public void onPSDKReady() {
        Log.d(TAG, "onPSDKReady");
        UnityUtils.psdkUnitySendMessage("OnPSDKReady", "");
    }

    @Override
    public void onRemoteConsentModeReady(ConsentFormType consentFormType) {
        Log.d(TAG, "onRemoteConsentModeReady - " + consentFormType);
        // Builds a one-field JSON object whose string value is the enum's toString output,
        // inserted between quotes as returned.
        final String msg = "{\"consentFormType\":\"" + consentFormType.toString() + "\"}";
        UnityUtils.psdkUnitySendMessage("OnRemoteConsentModeReady", msg);
    }

}
