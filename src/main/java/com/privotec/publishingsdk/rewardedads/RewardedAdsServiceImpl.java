/*
 * Construction wires the service into the lifecycle, connectivity broadcasts and configuration
 * fetches, then posts configure() to the UI thread, where every later configure call also runs.
 * Bridges sit in mBridges in the order their providers first appeared. isAdReady and showAd walk
 * them in that order and skip disabled ones. The shared AdsProviderDelegate holds each provider's
 * enabled state, the network state and whether an ad is playing. mShowInProcess blocks a second
 * show until setShowInProcess(false) is called.
 */
package com.privotec.publishingsdk.rewardedads;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.util.Log;

import com.privotec.publishingsdk.core.AppLifeCycleDelegate;
import com.privotec.publishingsdk.core.AppLifeCycleMgr;
import com.privotec.publishingsdk.core.AppLifeCycleResumeState;
import com.privotec.publishingsdk.core.PublishingSDKAppInfo;
import com.privotec.publishingsdk.core.ServiceManager;
import com.privotec.publishingsdk.core.utils.ConfigurationFetcherHelper;
import com.privotec.publishingsdk.core.utils.Utils;
import com.privotec.publishingsdk.services.Banners;
import com.privotec.publishingsdk.services.ConfigurationFetcherDelegate;
import com.privotec.publishingsdk.services.RewardedAdsDelegate;
import com.privotec.publishingsdk.services.RewardedAdsService;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The rewarded videos. Each entry of "rvProviders" in the "rewardedAds" configuration gets its
 * bridge by class name, set up with the entry's "attributes"; a bridge is enabled while its
 * credentials are valid, which each configuration fetch checks again. A provider whose bridge is
 * not in the build, or whose name is unknown, is skipped.
 */
public class RewardedAdsServiceImpl extends AppLifeCycleDelegate implements RewardedAdsService, ConfigurationFetcherDelegate {
    private static final String TAG = RewardedAdsServiceImpl.class.getSimpleName();
    /**
     * Maps provider names to bridge class names. Its keys are the only provider names configure
     * accepts.
     */
    private static final Map<String, String> BRIDGES = new HashMap<>();

    static {
        BRIDGES.put("admob-rv", "com.privotec.rewardedads.providers.admob.AdmobBridge");
        BRIDGES.put("applovin-rv", "com.privotec.rewardedads.providers.applovin.ApplovinBridge");
        BRIDGES.put("mopub-rv", "com.privotec.rewardedads.providers.mopub.MoPubBridge");
        BRIDGES.put("unity-ads", "com.privotec.rewardedads.providers.unityads.UnityAdsBridge");
        BRIDGES.put("adcolony", "com.privotec.rewardedads.providers.adcolony.AdColonyBridge");
    }

    private final PublishingSDKAppInfo mAppInfo;
    private final ConfigurationFetcherHelper mConfig;
    private final AdsProviderDelegate mAdsProviderDelegate;
    /**
     * Insertion order fixes which bridge is tried first when a video is shown.
     */
    private final Map<String, AdsProviderBridgeImpl> mBridges = new LinkedHashMap<>();
    /**
     * Volatile because showAd sets it and setShowInProcess, called from elsewhere, clears it.
     */
    private volatile boolean mShowInProcess;

    public RewardedAdsServiceImpl(final PublishingSDKAppInfo appInfo, Map<String, Object> settings, AppLifeCycleMgr appLifeCycleMgr, RewardedAdsDelegate delegate) {
        mAppInfo = appInfo;
        mConfig = new ConfigurationFetcherHelper(settings, "rewardedAds");
        // Starts with the network state at construction time.
        mAdsProviderDelegate = new AdsProviderDelegate(this, delegate, Utils.isNetworkAvailable(appInfo.getActivity()));
        appLifeCycleMgr.register(this);
        appInfo.getActivity().registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Every connectivity broadcast pushes the current state, whether or not it
                // changed.
                mAdsProviderDelegate.updateConnectivityStatus(Utils.isNetworkAvailable(appInfo.getActivity()));
            }
        }, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        ServiceManager.instance().getConfigurationFetcher().addConfigurationFetcherDelegate(this);
        // configure always runs on the UI thread, so mBridges is never rebuilt from two threads at
        // once.
        appInfo.getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                configure();
            }
        });
    }

    /**
     * Creates the bridges of new providers, and updates every bridge with whether the
     * configuration still gives it valid credentials.
     */
    private void configure() {
        Map<String, JSONObject> attributes = new HashMap<>();
        JSONArray providers = mConfig.getJSONArray("rvProviders");
        for (int i = 0; providers != null && i < providers.length(); i++) {
            JSONObject provider = providers.optJSONObject(i);
            // The null fallback makes a missing "provider" field come out as null.
            String name = provider == null ? null : provider.optString("provider", null);
            if (name == null || !BRIDGES.containsKey(name)) {
                Log.e(TAG, "rewarded ads provider " + name + " is unknown");
                continue;
            }
            JSONObject providerAttributes = provider.optJSONObject("attributes");
            // A missing "attributes" becomes an empty object.
            attributes.put(name, providerAttributes == null ? new JSONObject() : providerAttributes);
            // An existing bridge is not created again. Later attribute changes reach it only
            // through the credential check below.
            if (!mBridges.containsKey(name)) {
                createBridge(name, attributes.get(name));
            }
        }
        // Also covers bridges whose provider is no longer listed. They are kept and checked
        // against an empty object.
        for (Map.Entry<String, AdsProviderBridgeImpl> bridge : mBridges.entrySet()) {
            JSONObject providerAttributes = attributes.get(bridge.getKey());
            ConfigurationFetcherHelper credentials = new ConfigurationFetcherHelper(providerAttributes == null ? new JSONObject() : providerAttributes, null);
            // The bridge's enabled state comes from the credential check, and the delegate is then
            // given that state.
            bridge.getValue().update(bridge.getValue().validateCredentials(credentials), bridge.getKey());
            mAdsProviderDelegate.setProviderEnableState(bridge.getValue().mEnabled, bridge.getKey());
        }
    }

    private void createBridge(String name, JSONObject attributes) {
        AdsProviderBridgeImpl bridge;
        try {
            // The class needs a public no-argument constructor and must be an
            // AdsProviderBridgeImpl; anything else is logged and skipped.
            bridge = (AdsProviderBridgeImpl) Class.forName(BRIDGES.get(name)).getConstructor().newInstance();
        } catch (Exception e) {
            Log.e(TAG, "rewarded ads provider " + name + " is not available: " + e);
            return;
        }
        mAdsProviderDelegate.registerProvider(name);
        // Starts disabled. The credential loop later in the same configure call sets its real
        // state.
        mAdsProviderDelegate.setProviderEnableState(false, name);
        bridge.init(mAdsProviderDelegate, new ConfigurationFetcherHelper(attributes, null), mAppInfo.getActivity());
        // Added only after init, so every bridge in the map is set up.
        mBridges.put(name, bridge);
    }

    @Override
    public boolean isAdReady() {
        for (AdsProviderBridgeImpl bridge : mBridges.values()) {
            // Any enabled bridge with a ready ad is enough.
            if (bridge.mEnabled && bridge.isAdReady()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Shows the first ready video; the game's banner is hidden while it plays.
     */
    @Override
    public boolean showAd() {
        // Refuses while a show is pending or a video is playing.
        if (mShowInProcess || isAdPlaying()) {
            return false;
        }
        for (AdsProviderBridgeImpl bridge : mBridges.values()) {
            // If a bridge's showAd returns false, the next bridge is tried.
            if (bridge.mEnabled && bridge.isAdReady() && bridge.showAd()) {
                mShowInProcess = true;
                Banners banners = ServiceManager.instance().getBanners();
                // Records whether the banner was showing before it is hidden.
                mAdsProviderDelegate.updateBannersWasShownStatus(banners != null && banners.isShown());
                if (banners != null && banners.isShown()) {
                    banners.hide();
                }
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean isAdPlaying() {
        return mAdsProviderDelegate.isAdPlaying();
    }

    public void setShowInProcess(boolean showInProcess) {
        mShowInProcess = showInProcess;
    }

    @Override
    public void onConfigurationFetched(boolean succeed) {
        // Posted to the UI thread, where configure runs at construction too.
        mAppInfo.getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                configure();
            }
        });
    }

    @Override
    public void onConnectivityChanged() {
    }

    @Override
    public void onResume(AppLifeCycleResumeState resumeState, Object caller) {
        // Lifecycle events go to every bridge, enabled or not.
        for (AdsProviderBridgeImpl bridge : mBridges.values()) {
            bridge.onResume(resumeState);
        }
    }

    @Override
    public void onPaused() {
        for (AdsProviderBridgeImpl bridge : mBridges.values()) {
            bridge.onPaused();
        }
    }
}
