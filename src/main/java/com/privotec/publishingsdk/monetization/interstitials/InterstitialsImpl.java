/*
 * Mediates interstitial ads across an ordered list of provider services built from fetched
 * configuration. cacheAd walks that list until one provider accepts a load request, and show hands
 * the resulting cached ad to the display. Providers report back through the
 * LocationInternalDelegate methods, which record the loaded provider in mCachedAd and fan load or
 * failure out to every registered location through mDelegate. Lifecycle callbacks track background
 * state so that a delayed retry that fires in background waits for resume, and a new session drops
 * the cached ad. Retries and shows are posted to the activity's UI thread with runOnUiThread.
 */
package com.privotec.publishingsdk.monetization.interstitials;

import android.os.Handler;
import android.util.Log;

import com.privotec.publishingsdk.core.AppLifeCycleDelegate;
import com.privotec.publishingsdk.core.AppLifeCycleMgr;
import com.privotec.publishingsdk.core.AppLifeCycleResumeState;
import com.privotec.publishingsdk.core.GlobalData;
import com.privotec.publishingsdk.core.PublishingSDKAppInfo;
import com.privotec.publishingsdk.core.PublishingSDKErrors;
import com.privotec.publishingsdk.core.ServiceManager;
import com.privotec.publishingsdk.core.utils.ConfigurationFetcherHelper;
import com.privotec.publishingsdk.core.utils.LocationInternalDelegate;
import com.privotec.publishingsdk.core.utils.Utils;
import com.privotec.publishingsdk.monetization.Source;
import com.privotec.publishingsdk.services.ConfigurationFetcherDelegate;
import com.privotec.publishingsdk.services.ConsentInstructor;
import com.privotec.publishingsdk.services.EcpmProvider;
import com.privotec.publishingsdk.services.InterstitialsAdsProviders;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts both as the Source that outside code queries for interstitial locations and as the
 * LocationInternalDelegate that each provider service reports to, since addProvider passes this
 * into every service it builds.
 */
@SuppressWarnings({"JavaDoc", "WeakerAccess"})
public class InterstitialsImpl extends Source implements ConfigurationFetcherDelegate, LocationInternalDelegate, EcpmProvider {
    // Config key of the JSON array whose entries each describe one provider; entry order sets the
    // order cacheAd tries them in.
    private static final String CONFIG_KEY_INTERSTITIAL_PROVIDERS = "interstitialsProviders";
    protected static final String TAG = InterstitialsImpl.class.getSimpleName();
    private static final String CONFIG_KEY_INTERSTITIAL_PROVIDER = "provider";
    private static final String CONFIG_KEY_INTERSTITIAL_AD_KEY = "adKey";
    private static final String CONFIG_KEY_INTERSTITIAL_ATTRIBUTES = "attributes";
    // Entry key whose value goes only to the AdMobInterstitialsAdsService constructor; other
    // services get an empty string instead.
    private static final String CONFIG_KEY_INTERSTITIAL_FIRST_AD_KEY = "firstCall";
    // Outward listener that gets per-location loaded, failed, shown, closed and clicked events.
    private final LocationInternalDelegate mDelegate;
    // Replaced as a whole on each configuration fetch that has a providers array; while it is
    // null, cacheAd goes straight to the failure-and-retry path.
    protected List<InterstitialsAdsService> mAdsServices;
    protected final ConfigurationFetcherHelper mConfigurationFetcher;
    // Provider service holding a loaded ad, or null when nothing is ready; set by onLocationLoaded
    // or by the scan after a fetch, and cleared on show, session restart or when its provider is
    // dropped.
    protected InterstitialsAdsService mCachedAd;
    private final PublishingSDKAppInfo mAppInfo;
    // Replaced by setLocations with the caller's own set; the notify loops and clearLocations hold
    // mLocationsLock while using it.
    private Set<String> mLocations;
    private final Object mLocationsLock = new Object();
    // Location passed to the last show call; provider callbacks report events under this name
    // rather than their own location argument.
    private String mShownLocation;
    // Fallback ad key for admob entries that lack one; stays null when the audience mode is
    // MIXED_UNKNOWN, because initLocalAdMobKey is then never called.
    private String mLocalAdMobKey;
    // Position of the next provider cacheAd tries in mAdsServices. It is reset to 0 after a show,
    // after a full pass with no accepted request, when a provider is dropped on reconfiguration and
    // when a new session drops the cached ad.
    private int mIndex = 0;

    // set when a delayed caching attempt fired while the app was in background
    private boolean mResumeCaching;
    // True between onStop and the next onResume; a delayed caching attempt checks it before
    // running.
    private boolean mInBackground;

    public InterstitialsImpl(PublishingSDKAppInfo appInfo, Map<String, Object> config, AppLifeCycleMgr appLifeCycleMgr,
                             String language, LocationInternalDelegate delegate) {
        super(appInfo);
        mDelegate = delegate;
        mAppInfo = appInfo;
        mLocations = new HashSet<>();
        mConfigurationFetcher = new ConfigurationFetcherHelper(config, "interstitial");
        mResumeCaching = false;
        mInBackground = false;

        if (ServiceManager.instance().getGlobalData().getAudience().getAudienceMode() != GlobalData.AudienceMode.MIXED_UNKNOWN) {
            initLocalAdMobKey(config);
        }

        // Lifecycle callbacks keep mInBackground current and restart caching state on a new
        // session or app restart.
        appLifeCycleMgr.register(new AppLifeCycleDelegate() {
            @Override
            public void onResume(AppLifeCycleResumeState resumeState, Object caller) {
                super.onResume(resumeState, caller);
                mInBackground = false;
                // On a plain resume, a retry that fired while in background is run now on the UI
                // thread.
                if (resumeState == AppLifeCycleResumeState.ALCRS_RESUME) {
                    if (mCachedAd == null && mResumeCaching) {
                        mAppInfo.getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // The flag is cleared inside the runnable, and mCachedAd is
                                // checked again because an ad may have loaded between posting and
                                // running.
                                mResumeCaching = false;
                                if (mCachedAd == null) {
                                    cacheAd();
                                }
                            }
                        });
                    }
                } else if (resumeState == AppLifeCycleResumeState.ALCRS_NEW_SESSION || resumeState == AppLifeCycleResumeState.ALCRS_RESTART_APP) {
                    //restart the session
                    mCachedAd = null;
                    // After clearing, the next caching attempt starts from the first provider, but
                    // it waits for a later trigger such as a config fetch, a failure callback or a
                    // restored connection.
                    mIndex = 0;
                    //since the state of location now is reset
                    mDelegate.onLocationFailed("sessionStart", PublishingSDKErrors.PSDK_CORE_BASE_ERROR, InterstitialsImpl.this);
                }
            }

            @Override
            public void onStop() {
                // The flag is set before super.onStop runs.
                mInBackground = true;
                super.onStop();
            }
        });

        ServiceManager.instance().getConfigurationFetcher().addConfigurationFetcherDelegate(this);
    }

    @Override
    public void connectionRestored() {
        // Checked on the caller's thread to avoid posting needlessly, then checked again on the UI
        // thread where mCachedAd is changed.
        if(mCachedAd == null) {
            mAppInfo.getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (mCachedAd == null){
                        cacheAd();
                    }
                }
            });
        }
    }

    // Starting at mIndex, asks each provider in turn to cacheAd and stops at the first that
    // accepts, leaving mIndex just past it so a later onLocationFailed resumes with the next one.
    // Example: three providers, mIndex 0, the first refuses and the second accepts, so mIndex ends
    // at 2; if the second later reports failure, only the third is tried. It does nothing without
    // a network or with an ad already cached.
    public void cacheAd() {
        if (isNetworkAvailable()) {
            if (mCachedAd == null) {
                if(mAdsServices != null && mIndex < mAdsServices.size()) {
                    InterstitialsAdsService adsService;
                    do {
                        // Incrementing before the get keeps mIndex pointing at the next untried
                        // provider even when this one accepts and the method returns.
                        mIndex++;
                        adsService = mAdsServices.get(mIndex - 1);
                        if (adsService.cacheAd()) {
                            logAnalytics("Ad Request", adsService.getName());
                            return;
                        }
                    } while (mIndex < mAdsServices.size());
                }
                // failed to request from all adsServices

                //retry after a minute
                mIndex = 0;
                // Reached when the list is null, already exhausted, or every remaining provider
                // refused; all locations hear of the failure before the retry is scheduled.
                notifyOnLocationFailedForAllLocations();
                // 60 * 1000 = 60000 ms; cacheInterstitial defers the retry to the next resume if
                // it fires while the app is in background.
                cacheInterstitial(60 * 1000);

            }
        }
    }

    @Override
    public void onConfigurationFetched(boolean succeed) {
        List<InterstitialsAdsService> adsServices = new ArrayList<>();
        // With no providers array the whole rebuild is skipped and the existing list and cached ad
        // stay as they are.
        JSONArray providers = mConfigurationFetcher.getJSONArray(CONFIG_KEY_INTERSTITIAL_PROVIDERS);
        if (providers != null) {
            try {
                for (int i = 0; i < providers.length(); ++i) {
                    JSONObject provider = providers.getJSONObject(i);
                    // Entries without a provider name are logged and skipped, keeping the rest.
                    if (!provider.has(CONFIG_KEY_INTERSTITIAL_PROVIDER)) {
                        Log.e(TAG, "the provider at index: " + i + " is missing the key: " + CONFIG_KEY_INTERSTITIAL_PROVIDER);
                        continue;
                    }

                    String adKey = "";
                    String firstAdKey = "";
                    if (provider.has(CONFIG_KEY_INTERSTITIAL_AD_KEY)) {
                        adKey = provider.getString(CONFIG_KEY_INTERSTITIAL_AD_KEY);
                    }

                    if (provider.has(CONFIG_KEY_INTERSTITIAL_FIRST_AD_KEY)){
                        firstAdKey = provider.getString(CONFIG_KEY_INTERSTITIAL_FIRST_AD_KEY);
                    }

                    // Admob entries pass only their attributes object plus firstCall; every other
                    // entry passes the whole entry as attributes, so reuse compares all of its
                    // fields.
                    if (provider.optString(CONFIG_KEY_INTERSTITIAL_PROVIDER, "").equals("admob")) {
                        addProvider(adsServices, provider.getString(CONFIG_KEY_INTERSTITIAL_PROVIDER), adKey, firstAdKey, provider.optJSONObject(CONFIG_KEY_INTERSTITIAL_ATTRIBUTES));
                    } else {
                        addProvider(adsServices, provider.getString(CONFIG_KEY_INTERSTITIAL_PROVIDER), adKey, "", provider);
                    }
                }
            } catch (JSONException e) {
                // A parse error ends the loop early; services added before it still become the new
                // list below.
                Log.e(TAG, "failed to parse banners providers, exception: " + e.getMessage());
            }

            // Previous services whose ad key is not in the new list are stopped, a cached ad from
            // one of them is dropped, and any removal sends cacheAd back to the first provider.
            List<InterstitialsAdsService> prevAdsServices = mAdsServices;
            mAdsServices = adsServices;
            if (prevAdsServices != null) {
                for (InterstitialsAdsService prevAdsService : prevAdsServices) {
                    // Membership is decided by ad key alone, through containsProvider.
                    if (!containsProvider(mAdsServices, prevAdsService)) {
                        prevAdsService.stopAds();
                        if (prevAdsService == mCachedAd) {
                            mCachedAd = null;
                        }

                        //reset index
                        mIndex = 0;
                    }
                }
            }

            // try to find if there already a cached ad
            for (int i = 0; i < mAdsServices.size(); ++i) {
                // The first service in the new list that already holds an ad becomes mCachedAd,
                // which can replace one kept from before the fetch.
                final InterstitialsAdsService adsService = mAdsServices.get(i);
                if (adsService != null && adsService.getCached()) {
                    mCachedAd = adsService;
                    break;
                }
            }
            //notify the locations about the current cache state
            mAppInfo.getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Loaded is sent when an ad is cached; failure is sent only when
                    // mFirstConfigurationFetched is false, and the flag is cleared after each run,
                    // so a run that finds it true reports nothing.
                    if (mCachedAd != null) {
                        notifyOnLocationLoadedForAllLocations();
                    }else if (!mFirstConfigurationFetched) {
                        notifyOnLocationFailedForAllLocations();
                    }
                    mFirstConfigurationFetched = false;
                }
            });

            // Delay 0 runs cacheAd at once on the UI thread, and cacheAd returns straight away if
            // the scan above already found a cached ad.
            cacheInterstitial(0);

        } else {
            Log.w(TAG, "no interstitial ads provider is configured");
        }

    }

    @Override
    public void onConnectivityChanged() {
        // nothing, for now :)
    }

    private boolean containsProvider(List<InterstitialsAdsService> adsServices, InterstitialsAdsService prevAdsService) {
        for (InterstitialsAdsService adsService : adsServices) {
            // Two services match when their ad keys are equal strings, whatever their provider
            // names or attributes.
            if (adsService.getAdKey().compareTo(prevAdsService.getAdKey()) == 0) {                // assuming adkey is unique
                return true;
            }
        }
        return false;
    }

    // Takes the adKey of the first entry that has both a provider name and an adKey, whatever
    // provider that entry names, and stops there.
    private void initLocalAdMobKey(Map<String, Object> config) {
        JSONArray providers = mConfigurationFetcher.getJSONArray(CONFIG_KEY_INTERSTITIAL_PROVIDERS);
        if (providers != null) {
            try {
                for (int i = 0; i < providers.length(); ++i) {
                    JSONObject provider = providers.getJSONObject(i);
                    if (!provider.has(CONFIG_KEY_INTERSTITIAL_PROVIDER)) {
                        Log.e(TAG, "the provider at index: " + i + " is missing the key: " + CONFIG_KEY_INTERSTITIAL_PROVIDER);
                        continue;
                    }

                    if (provider.has(CONFIG_KEY_INTERSTITIAL_AD_KEY)) {
                        mLocalAdMobKey = provider.getString(CONFIG_KEY_INTERSTITIAL_AD_KEY);
                        return;
                    }
                }
            } catch (JSONException e) {
                Log.e(TAG, "failed to parse banners providers, exception: " + e.getMessage());
            }
        }

    }

    protected JSONArray createJSONArray(String interstitialsProviders) throws JSONException {
        return new JSONArray(interstitialsProviders);
    }

    // Builds an object mapping the metric name to the lowercased provider name, for example ("Ad
    // Click", "Name") gives {"Ad Click": "name"}, and for "Ad Impression" adds adProvider from the
    // cached ad's network or the provider name. It logs nothing when either argument, the
    // ServiceManager instance or its analytics is null.
    public void logAnalytics(String metricName, String providerName) {
        if (metricName != null && providerName != null && ServiceManager.instance() != null && ServiceManager.instance().getAnalytics() != null) {
            try {
                JSONObject ads = new JSONObject();
                ads.put(metricName, providerName.toLowerCase());

                if (metricName.equals("Ad Impression")) {
                    // Reads mCachedAd, so impressions must be logged while the shown ad is still
                    // cached, which show does.
                    String adProvider = mCachedAd.getAdNetwork() != null ? mCachedAd.getAdNetwork() : providerName;
                    ads.put("adProvider", adProvider);
                }

                ServiceManager.instance().getAnalytics().logEvent(2, "TT Mediation Interstitial Ads", ads, false, true);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    // Drops providers the consent instructor blocks. For non-admob names it first tries to reuse
    // the existing service with the same name, key and attribute string, so an unchanged entry
    // keeps its object and any ad it loaded; admob always gets a new service, with an empty or
    // null key replaced by mLocalAdMobKey. Unknown names are logged and dropped.
    protected void addProvider(List<InterstitialsAdsService> adsServices, String provider, String key, String firstCall , JSONObject attributes) {

        if (((ConsentInstructor) ServiceManager.instance().getConsentInstructor()).shouldBlock(provider)) {
            return;
        }

        // Provider names are matched case-insensitively here and in reuseObjectIfExist.
        if (provider.equalsIgnoreCase("admob")) {
            if (key == null || key.isEmpty()) {
                key = mLocalAdMobKey;
            }
        } else if (reuseObjectIfExist(adsServices, provider, key, attributes == null ? null : attributes.toString())) {
            return;
        }

        if (provider.equalsIgnoreCase("admob")) {

            AdMobInterstitialsAdsService adMobInterstitialsAdsService = new AdMobInterstitialsAdsService(
                    mAppInfo, mConnectivity, mConfigurationFetcher, key, firstCall, provider, this, attributes);
            adsServices.add(adMobInterstitialsAdsService);
        } else if (provider.equalsIgnoreCase("applovin")) {

            NativeInterstitialsAdsService adsService = new NativeInterstitialsAdsService(mAppInfo, mConnectivity, mConfigurationFetcher, key, "com.privotec.publishingsdk.adsproviders.applovin.AppLovinInterstitialsAdsProviders", provider, this, attributes);
            // A native service joins the list only when its mInterstitialsAdsProviders ended up
            // non-null; otherwise it is dropped without a log.
            if (adsService.mInterstitialsAdsProviders != null) {
                adsServices.add(adsService);
            }
        } else if (provider.equalsIgnoreCase("mopub")) {

            NativeInterstitialsAdsService adsService = new NativeInterstitialsAdsService(mAppInfo, mConnectivity, mConfigurationFetcher, key, "com.privotec.publishingsdk.adsproviders.mopub.MoPubInterstitialsAdsProviders", provider, this, attributes);
            if (adsService.mInterstitialsAdsProviders != null) {
                adsServices.add(adsService);
            }

        } else if (provider.equalsIgnoreCase("ironsource")) {

            NativeInterstitialsAdsService adsService = new NativeInterstitialsAdsService(mAppInfo, mConnectivity, mConfigurationFetcher, key, "com.privotec.publishingsdk.adsproviders.ironsourceadsproviders.IronSourceAdsProviders", provider, this, attributes);
            if (adsService.mInterstitialsAdsProviders != null) {
                adsServices.add(adsService);
            }
        } else {
            Log.e(TAG, "provider: " + provider + " is unknown");
        }
    }

    // Searches the current mAdsServices, not the list being built, and appends the first matching
    // service to adsServices; before any list exists it returns false.
    protected boolean reuseObjectIfExist(List<InterstitialsAdsService> adsServices, String provider, String key, String attributes) {
        boolean reused = false;
        if (mAdsServices != null) {
            for (InterstitialsAdsService adsService : mAdsServices) {
                if (provider.equalsIgnoreCase(adsService.getName()) && key.equals(adsService.getAdKey()) && compareAttributes(adsService.getAttributes(), attributes)) {
                    adsServices.add(adsService);
                    reused = true;
                    break;
                }
            }
        }
        return reused;
    }

    private boolean compareAttributes(String attr1, String attr2) {
        // Equal when both are null or both are non-null and equal; && binds tighter than ||, so no
        // extra parentheses are needed.
        return attr1 == null && attr2 == null || attr1 != null && attr2 != null && attr1.equals(attr2);
    }

    @Override
    public void onLocationLoaded(String location, Object ownerContext) {
        // The location argument is ignored; the reporting service, cast from ownerContext, becomes
        // the one cached ad for all locations.
        mCachedAd = (InterstitialsAdsService) ownerContext;
        String name = mCachedAd.getName();
        notifyOnLocationLoadedForAllLocations();
        logAnalytics("Ad Received", name);
    }

    private void notifyOnLocationLoadedForAllLocations() {
        // Holding the lock keeps clearLocations from changing the set while it is being walked.
        synchronized (mLocationsLock) {
            for (String location : mLocations) {
                mDelegate.onLocationLoaded(location, this);
            }
        }
    }

    private void notifyOnLocationFailedForAllLocations() {
        synchronized (mLocationsLock) {
            for (String location : mLocations) {
                mDelegate.onLocationFailed(location, PublishingSDKErrors.PSDK_CORE_BASE_ERROR, this);
            }
        }
    }

    // A provider failing to load makes cacheAd continue from mIndex with the next provider; once
    // the list is used up, cacheAd reports failure for all locations and schedules a retry.
    @Override
    public void onLocationFailed(String location, PublishingSDKErrors error, Object ownerContext) {
        //let's try to fetch again from different provider
        mAppInfo.getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                cacheAd();
            }
        });
    }

    @Override
    public void onShown(String location, Object ownerContext) {
        // After showing, the location is reported as failed as well, since the cached ad has been
        // used up.
        mDelegate.onShown(mShownLocation, this);
        //notify that location is now obsolete, since the fetch was for one show
        mDelegate.onLocationFailed(mShownLocation, PublishingSDKErrors.PSDK_CORE_BASE_ERROR, this);
    }

    @Override
    public void onShowFailed(String location, Object ownerContext) {
        // Unlike the other callbacks, this passes the provider's ownerContext on instead of this.
        mDelegate.onShowFailed(mShownLocation, ownerContext);
    }

    @Override
    public void onClosed(String location, Object ownerContext) {
        mDelegate.onClosed(mShownLocation, this);
        // A 1 ms delay takes the delayed path, so the next caching attempt is deferred if the app
        // went to background meanwhile.
        cacheInterstitial(1);
    }

    @Override
    public void onClicked(String location, Object ownerContext) {
        if(ownerContext != null){
            // ownerContext is cast to InterstitialsAdsProviders only to read its name for the
            // click metric.
            logAnalytics("Ad Click", ((InterstitialsAdsProviders)ownerContext).getName());
        }
        mDelegate.onClicked(mShownLocation, this);
    }

    // A delay of zero or less runs cacheAd on the UI thread at once; a positive delay posts it
    // through a Handler, and if it fires while in background it only sets mResumeCaching so
    // onResume runs it.
    private void cacheInterstitial(final long delay) {
        mAppInfo.getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (delay <= 0) {
                    cacheAd();
                } else {
                    // Created inside the UI runnable, so the Handler binds to the main thread's
                    // looper.
                    Handler handler = new Handler();
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if(!mInBackground) {
                                cacheAd();
                            }
                            else {
                                mResumeCaching = true;
                            }
                        }
                    }, delay);
                }
            }
        });
    }

    @Override
    public boolean isLocationReady(String location) {
        // Ready only when enabled, online and holding a cached ad; the first two failed checks log
        // their reason.
        if (!mEnabled) {
            Log.d(TAG, "location " + location + " is not ready, interstitial is disabled");
        } else if (!Utils.isNetworkAvailable(mAppInfo.getActivity())) {
            Log.d(TAG, "location " + location + " is not ready, nework is not available");
        } else if (mCachedAd != null) {
            return true;
        }
        return false;
    }

    @Override
    public boolean show(final String location) {
        System.out.println("InterstitialsImpl show.");
        if (!mEnabled) {
            Log.d(TAG, "do not show location " + location + ", interstitial is disabled");
        } else if (!Utils.isNetworkAvailable(mAppInfo.getActivity())) {
            Log.d(TAG, "do not show location " + location + ", nework is not available");
        } else {
            if (mCachedAd != null) {
                mAppInfo.getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Recorded before show() so provider callbacks fired during the show find
                        // the right location.
                        mShownLocation = location;
                        if (mCachedAd != null) {
                            InterstitialsImpl.this.mCachedAd.show();
                            try {
                                JSONObject complexEvent = new JSONObject();
                                complexEvent.put("platform", "ANDROID");
                                String adProviderString = mCachedAd.getAdNetwork() != null ? mCachedAd.getAdNetwork() : mCachedAd.getName().toLowerCase();
                                complexEvent.put("adProvider", adProviderString);
                                complexEvent.put("adProviderVersion", "NA");
                                complexEvent.put("adStatus", "SHOWN");
                                complexEvent.put("adType", "INTERSTITIAL");
                                complexEvent.put("rvShown", 0);
                                complexEvent.put("interShown", 1);
                                complexEvent.put("bannerShown", 0);
                                complexEvent.put("location", location);
                                // Same ecpm value getEcpm reads from configuration.
                                complexEvent.put("ecpm", getEcpm());
                                if (ServiceManager.instance().getAnalytics() != null) {
                                    ServiceManager.instance().getAnalytics().logEvent(4, "adShow", complexEvent, false, true);
                                }
                            } catch (JSONException e) {
                                Log.e(TAG, "failed to create complexEvent to log rewarded video onShow. exception -" + e.toString());
                            }
                            // Logged before mCachedAd is cleared, since logAnalytics reads the
                            // cached ad's network for impressions.
                            logAnalytics("Ad Impression", mCachedAd.getName()!=null?mCachedAd.getName():"null");
                            // Caching restarts from the first provider once onClosed schedules it.
                            mCachedAd = null;
                            //reset index
                            mIndex = 0;
                        } else if (mDelegate != null && location != null) {
                            // Reached when the ad was dropped between posting and running; here
                            // this refers to the anonymous Runnable, not InterstitialsImpl.
                            mDelegate.onShowFailed(location, this);
                        }
                    }
                });
                return true;
            }
        }
        return false;
    }

    @Override
    public void setLocations(Map<String, Set<String>> locations) {
        // Without an "interstitial" entry the current locations are left unchanged.
        Set<String> interLocations = locations.get("interstitial");
        if (interLocations != null) {
            //clean the not supported locations
            for (String location : mLocations) {
                if (!interLocations.contains(location)) {
                    // Each location absent from the new set is told it is obsolete before the set
                    // is replaced.
                    mDelegate.onLocationFailed(location, PublishingSDKErrors.PSDK_INTERSTITIAL_SERVICE_OBSOLETE_ERROR, this);
                }
            }

            // The caller's set is kept by reference, so clearLocations later empties that same
            // set.
            mLocations = interLocations;
        }
    }

    @Override
    public void clearLocations() {
        synchronized (mLocationsLock) {
            mLocations.clear();
        }
    }

    @Override
    public boolean close() {
        // Closing an interstitial from here is not supported; it always returns false.
        return false;
    }

    @Override
    public boolean isClosedByBackButton() {
        return false;
    }

    // Wrapped in a protected method so a subclass can change how cacheAd checks connectivity.
    protected boolean isNetworkAvailable() {
        return Utils.isNetworkAvailable(mAppInfo.getActivity());
    }

    @Override
    public float getEcpm() {
        // Reads the "ecpm" float from the interstitial configuration, with 0 passed as the
        // default.
        return mConfigurationFetcher.getFloat("ecpm", 0);
    }
}
