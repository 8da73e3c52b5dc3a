/*
 * Holds the settings that every interstitial provider shares and leaves caching, showing and
 * stopping to subclasses. The provider name serves both as the log tag and as the service name.
 * Attributes arrive already serialized as a string.
 */
package com.privotec.publishingsdk.monetization.interstitials;

import com.privotec.publishingsdk.core.PublishingSDKAppInfo;
import com.privotec.publishingsdk.core.utils.ConfigurationFetcherHelper;
import com.privotec.publishingsdk.core.utils.LocationInternalDelegate;

public abstract class InterstitialsAdsService {
    public InterstitialsAdsService(PublishingSDKAppInfo appInfo, boolean[] connectivity, ConfigurationFetcherHelper configurationFetcherHelper, String adKey, String provider, LocationInternalDelegate delegate, String attributes) {
        TAG = provider;
        mAdKey = adKey;
        mAppInfo = appInfo;
        mDelegate = delegate;
        // Stores the caller's array by reference, so the caller's later changes to it are seen
        // here.
        mConnectivity = connectivity;
        mConfigurationFetcher = configurationFetcherHelper;
        mCached = false;
        mAttributes = attributes;
    }

    protected final String TAG;
    protected final String mAdKey;
    protected final PublishingSDKAppInfo mAppInfo;
    protected final LocationInternalDelegate mDelegate;
    protected final boolean[] mConnectivity;
    protected final ConfigurationFetcherHelper mConfigurationFetcher;
    /**
     * Starts false and is reported through getCached.
     */
    protected boolean mCached;
    protected final String mAttributes;

    abstract public boolean cacheAd();
    abstract public void show();
    abstract public void stopAds();
    public String getName() {
        return TAG;
    }
    /**
     * Default for providers that do not report a network. The AdMob subclass overrides it.
     */
    public String getAdNetwork() {
        return null;
    }
    public String getAdKey() {
        return mAdKey;
    }
    public boolean getCached() {
        return mCached;
    }
    public String getAttributes() {
        return mAttributes;
    }
}
