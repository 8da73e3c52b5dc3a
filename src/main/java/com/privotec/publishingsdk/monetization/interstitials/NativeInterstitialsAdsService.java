/*
 * Forwards caching, showing, stopping and network-name queries to the provider created by
 * reflection. The provider's callbacks arrive through the LocationInternalDelegate methods here.
 * Those methods update mCached before relaying, so the service's cache flag follows what the
 * provider reports.
 */
package com.privotec.publishingsdk.monetization.interstitials;

import android.app.Activity;
import android.util.Log;

import com.privotec.publishingsdk.core.PublishingSDKAppInfo;
import com.privotec.publishingsdk.core.PublishingSDKErrors;
import com.privotec.publishingsdk.core.utils.ConfigurationFetcherHelper;
import com.privotec.publishingsdk.core.utils.LocationInternalDelegate;
import com.privotec.publishingsdk.services.InterstitialsAdsProviders;

import org.json.JSONObject;

/**
 * An interstitial network whose provider class is loaded by name, through a constructor taking
 * (Activity, String adKey, JSONObject attributes, LocationInternalDelegate). When the class is not
 * in the build, mInterstitialsAdsProviders stays null and InterstitialsImpl leaves the service
 * out. The provider reports here, and this service reports as itself.
 */
public class NativeInterstitialsAdsService extends InterstitialsAdsService implements InterstitialsAdsProviders, LocationInternalDelegate {
    InterstitialsAdsProviders mInterstitialsAdsProviders;

    public NativeInterstitialsAdsService(PublishingSDKAppInfo appInfo, boolean[] connectivity, ConfigurationFetcherHelper configurationFetcherHelper,
                                         String adKey, String providerClassName, String provider, LocationInternalDelegate delegate, JSONObject attributes) {
        // The base service receives the attributes as JSON text, or null when none were given.
        super(appInfo, connectivity, configurationFetcherHelper, adKey, provider, delegate, attributes != null ? attributes.toString() : null);
        try {
            // The constructor is looked up by its exact parameter types, so a provider class
            // without that signature fails here.
            mInterstitialsAdsProviders = (InterstitialsAdsProviders) Class.forName(providerClassName)
                    .getConstructor(Activity.class, String.class, JSONObject.class, LocationInternalDelegate.class)
                    .newInstance(appInfo.getActivity(), adKey, attributes, this);
        } catch (Exception e) {
            // Any failure only logs and leaves the provider null. This covers a missing class, a
            // wrong signature, a constructor that throws, or a class that is not an
            // InterstitialsAdsProviders.
            Log.e(TAG, "provider " + providerClassName + " is not available: " + e);
        }
    }

    @Override
    public boolean cacheAd() {
        // Needs the provider: with mInterstitialsAdsProviders null, these forwarding calls throw
        // NullPointerException.
        return mInterstitialsAdsProviders.cacheAd();
    }

    @Override
    public void show() {
        mInterstitialsAdsProviders.show();
    }

    @Override
    public void stopAds() {
        mInterstitialsAdsProviders.stopAds();
    }

    @Override
    public String getAdNetwork() {
        return mInterstitialsAdsProviders.getAdNetwork();
    }

    @Override
    public void onLocationLoaded(String location, Object ownerContext) {
        mCached = true;
        // The provider's ownerContext is dropped, so listeners see this service as the owner.
        mDelegate.onLocationLoaded(location, this);
    }

    @Override
    public void onLocationFailed(String location, PublishingSDKErrors error, Object ownerContext) {
        mCached = false;
        mDelegate.onLocationFailed(location, error, this);
    }

    @Override
    public void onShown(String location, Object ownerContext) {
        // A shown ad no longer counts as cached.
        mCached = false;
        mDelegate.onShown(location, this);
    }

    @Override
    public void onShowFailed(String location, Object ownerContext) {
        // A failed show leaves mCached as it was.
        mDelegate.onShowFailed(location, this);
    }

    @Override
    public void onClosed(String location, Object ownerContext) {
        mDelegate.onClosed(location, this);
    }

    @Override
    public void onClicked(String location, Object ownerContext) {
        mDelegate.onClicked(location, this);
    }
}
