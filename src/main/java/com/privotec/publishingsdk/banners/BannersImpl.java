/*
 * Runs a priority-ordered waterfall of banner ad services over one layout, driven by a
 * configuration object and the app life cycle. Each build appends the house ads service after the
 * keyed providers, which arrive through configuration updates that rebuild the list when
 * "bannersProviders" changes. show() displays the first ready service and asks index 0 for a new
 * ad; a failing service passes the request to the next index, and reaching house ads shows it
 * instead. A Timer re-requests after mAdDisplayTime, which pause, hide and resume cancel or
 * restart, and UI work is posted through runOnUiThread.
 */
package com.privotec.publishingsdk.banners;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.ViewGroup;

import com.privotec.publishingsdk.core.AppLifeCycleDelegate;
import com.privotec.publishingsdk.core.AppLifeCycleMgr;
import com.privotec.publishingsdk.core.AppLifeCycleResumeState;
import com.privotec.publishingsdk.core.GlobalData;
import com.privotec.publishingsdk.core.Language;
import com.privotec.publishingsdk.core.PublishingSDKAppInfo;
import com.privotec.publishingsdk.core.ServiceManager;
import com.privotec.publishingsdk.core.utils.Utils;
import com.privotec.publishingsdk.services.Banners;
import com.privotec.publishingsdk.services.BannersDelegate;
import com.privotec.publishingsdk.services.ConsentInstructor;
import com.privotec.publishingsdk.services.EcpmProvider;
import com.privotec.publishingsdk.services.InternalDisableable;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BannersImpl extends AppLifeCycleDelegate implements Banners, BannersInternalDelegate, BannersConfigurationDelegate, Language, InternalDisableable, EcpmProvider {
    protected static final String TAG = BannersImpl.class.getSimpleName();
	/**
	 * Pending refresh timer; every cancel and replacement of it happens inside a synchronized
	 * block on this object, since timer threads and the UI thread both reach it.
	 */
	protected Timer mDisplayAdTimer;
    protected String mStore;
	protected BannersDelegate mDelegate;
	/**
	 * Refresh interval in milliseconds; 0 means no timed refresh, which
	 * onConfigurationUpdateReadConfiguration keeps only when AdMob is the sole keyed provider.
	 */
	protected long mAdDisplayTime;
	/**
	 * Set only by onPaused when a refresh timer was pending and cleared by onResume; while set,
	 * requestNewAd, onBannerReady and onBannerFailed do nothing.
	 */
	protected boolean mBannersPaused;

    protected String mOrientation;

    protected JSONArray mBannersProvidersConfiguration;

    /**
     * Keyed providers in configuration order, with the house ads service that initializePriority
     * appends after them; indexes into this list drive the failure fallback.
     */
    protected List<AdsService> mAdsServices;
    protected ViewGroup mLayout;
    protected boolean mShowBannerAds;

    /**
     * Service whose view is displayed, or null; showAd hides the previous one only after its
     * replacement shows.
     */
    protected AdsService mCurrentlyShownAdsService;

    protected String mLocalAdMobKey;
    protected HouseAdsService mHouseAdsService;
    /**
     * True from hide() until its posted UI runnable finishes, so a display that show() queued in
     * between is skipped.
     */
    protected boolean mHiding;

    /**
     * Returns true only when exactly one provider entry has a non-empty adKey and that provider is
     * AdMob (case-insensitive). Entries without a key are not counted, and the loop stops once a
     * second keyed entry has been counted. A parse error yields the count reached so far.
     */
    public boolean onlyAdMobIsConfigured() {
        int providersCount = 0;
        boolean adMobIsConfigured = false;
        // Reads the raw configuration string, so the answer follows the latest configuration
        // rather than mBannersProvidersConfiguration.
        String bannersProviders = mBannersConfiguration.getString("bannersProviders");
        if (bannersProviders != null) {
            try {
                JSONArray bannersProvidersConfiguration = createJSONArray(bannersProviders);
                for (int i = 0; i < bannersProvidersConfiguration.length(); i++) {
                    if (providersCount > 1) {
                        return false;
                    }
                    JSONObject obj = bannersProvidersConfiguration.getJSONObject(i);
                    if (obj.has("provider")) {
                        String providerAdKey = null;
                        if (obj.has("adKey")) {
                            providerAdKey = obj.getString("adKey");
                        }
                        if (providerAdKey == null || providerAdKey.isEmpty()) {
                            continue;
                        }
                        providersCount++;
                        String name = obj.getString("provider");
                        if (name!= null && name.equalsIgnoreCase("admob")) {
                            adMobIsConfigured = true;
                        }
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return (providersCount == 1 && adMobIsConfigured);
    }

    /**
     * Leaves every field at its default and registers nothing with the life cycle manager.
     */
    protected BannersImpl() {}

    public BannersImpl(PublishingSDKAppInfo appInfo, Map<String, Object> initPublishingSDKSettings, AppLifeCycleMgr appLifeCycleMgr, ViewGroup layout, String language, String orientation, String store, BannersDelegate delegate) {
		mEnabled = true;
        mHiding = false;
        mBannerIsShown = false;

        mBannersConfiguration = new BannersConfiguration(initPublishingSDKSettings, appInfo, store, language, orientation, this);
        // Both this object and its configuration are registered, so life cycle callbacks reach
        // each of them.
        appLifeCycleMgr.register(this);
        appLifeCycleMgr.register(mBannersConfiguration);
        mStore = store;
		mDelegate = delegate;
		mAppInfo = appInfo;
        mOrientation = orientation;
        // Default refresh of 30 seconds until the configuration supplies adDisplayTime.
        mAdDisplayTime = 30 * 1000;//ms
        mBannersPaused = false;

        mLayout = layout;
        mShowBannerAds = mBannersConfiguration.getBool("showBannerAds", true);

        // Starts empty, so the first initAdsServices call adds no provider and the list holds only
        // house ads until onConfigurationUpdateLoadWaterfall installs the configured array.
        mBannersProvidersConfiguration = new JSONArray();

        // With an unknown mixed audience the list is built in mixed mode, house ads only, and
        // neither the local AdMob key nor the connectivity receiver is set up; show() also refuses
        // to display in this mode.
        if (ServiceManager.instance().getGlobalData().getAudience().getAudienceMode() == GlobalData.AudienceMode.MIXED_UNKNOWN)
            initAdsServices(true);
        else {
            initLocalAdMobKey(initPublishingSDKSettings);
            initAdsServices(false);
            initConnectivityManager();
        }

        Log.d(TAG, "PSDK FULL VERSION 4.20.1.932.1");
	}

    /**
     * Single-element array handed to every real and AdMob service at creation, so writes to index
     * 0 reach all of them and scheduleNewRequest; in this class only the receiver writes it, and
     * it starts false.
     */
    protected final boolean[] mConnectivity = {false};
    private BroadcastReceiver mConnectivityReceiver;

    protected void initConnectivityManager() {
        mConnectivityReceiver = new BroadcastReceiver(){
            @Override
            public void onReceive(Context c, Intent i) {
                // Recomputes availability from the activity instead of reading the intent, then
                // forwards the new state to the configuration.
                mConnectivity[0] = Utils.isNetworkAvailable(mAppInfo.getActivity());
                mBannersConfiguration.onConnectivityStateChanged(mConnectivity[0]);
            }
        };
        // Registered on the activity, so onDestroy unregisters it from the same activity.
        mAppInfo.getActivity().registerReceiver(mConnectivityReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    /**
     * Unregisters only when the receiver was created; in mixed mode it never is.
     */
    @Override
    public void onDestroy() {
        if (mConnectivityReceiver != null) {
            mAppInfo.getActivity().unregisterReceiver(mConnectivityReceiver);
        }
    }

    /**
     * Builds the list, sets the banner height from the size class, initializes each service with
     * its own blocking view, drops real services whose providers are null, then schedules the
     * house ad load. Example: Large gives mAdHeight 90, Medium 60, any other size 50.
     */
    protected void initAdsServices(boolean inMixedMode) {
        initializePriority(inMixedMode);
        switch (calculateBannerSize()) {
            case BannerSizeLarge:
                mAdHeight = 90;
                break;
            case BannerSizeMedium:
                mAdHeight = 60;
                break;
            default:
                mAdHeight = 50;
                break;
        }

        // Removal waits until after the loop, since removing from an ArrayList during a for-each
        // over it throws ConcurrentModificationException.
        List<AdsService> deleteAdsServices = new ArrayList<>();
        for (AdsService adsService : mAdsServices) {
            adsService.initialize(this, mBannersConfiguration, mAppInfo, createBlockingView(), mLayout, this);
            if (adsService instanceof RealAdsService) {
                // Services whose providers failed to load are dropped
                RealAdsService realAdService = (RealAdsService)adsService;
                if (realAdService.mAdsProviders != null) {
                    adsService.getBlockingView().configureView(mBannersConfiguration);
                } else {
                    deleteAdsServices.add(adsService);
                }
            } else {
                adsService.getBlockingView().configureView(mBannersConfiguration);
            }
        }
        mAdsServices.removeAll(deleteAdsServices);

        loadHouseAds();
    }

    protected void loadHouseAds() {
        // Load the house ads after a short delay
        try {
            // The task cancels its own Timer after firing once so the timer thread ends; loadAd
            // runs on the UI thread, and scheduling errors are only logged.
            final Timer timer = new Timer();
            timer.schedule(new TimerTask() {

                @Override
                public void run() {
                    timer.cancel();
                    mAppInfo.getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            mHouseAdsService.loadAd();
                        }
                    });
                }
            }, 500);
        } catch (Exception e) {
            Log.e(TAG, "banners: initAdsServices exception: " + e.getMessage());
        }
    }

    /**
     * The size class comes from Utils, using the activity and the orientation string.
     */
    protected Utils.BannerSize calculateBannerSize() {
        return Utils.calculateBannerSize(mAppInfo.getActivity(), mOrientation);
    }

    /**
     * A new view on each call, so every service gets its own instance over the shared layout.
     */
    protected BlockingView createBlockingView() {
        return new BlockingView(mAppInfo.getActivity(), mLayout, mOrientation);
    }

    /**
     * Takes the adKey of the first entry whose provider is "admob" in any case and that has an
     * adKey, then stops. The value is read only when the settings entry is already a JSONArray;
     * any other type leaves mLocalAdMobKey unset. Entries without "provider" are logged and
     * skipped, and a parse error is logged.
     */
    protected void initLocalAdMobKey(Map<String,Object> initPublishingSDKSettings) {
        try {
            Object adsProviders = initPublishingSDKSettings.get("bannersProviders");
            if (adsProviders != null) {
                if (adsProviders instanceof JSONArray) {
                    JSONArray array = (JSONArray)adsProviders;
                    for (int i = 0; i < array.length(); i++) {
                        JSONObject obj = array.getJSONObject(i);
                        if (obj.has("provider")) {
                            String name = obj.getString("provider");
                            if (name.equalsIgnoreCase("admob") && obj.has("adKey")) {
                                mLocalAdMobKey = obj.getString("adKey");
                                return;
                            }
                        } else {
                            Log.e(TAG, "the provider at index: " + i + " is missing the key: provider");
                        }
                    }
                }
            }
        } catch (JSONException e) {
            Log.e(TAG, "failed to parse banners providers, exception: " + e.getMessage());
        }
    }

    /**
     * getRealMetrics gives the full display size on API 17 and later; older devices fall back to
     * getMetrics.
     */
    protected DisplayMetrics getMetrics() {
        DisplayMetrics displaymetrics = new DisplayMetrics();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            mAppInfo.getActivity().getWindowManager().getDefaultDisplay().getRealMetrics(displaymetrics);
        } else {
            mAppInfo.getActivity().getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
        }
        return displaymetrics;
    }

    /**
     * Creates a fresh list each call. Outside mixed mode, each entry with a provider and a
     * non-empty adKey goes to addProvider in array order, with optional placementid and
     * "attributes"; keyless entries are skipped silently and provider-less ones logged. A
     * JSONException ends the loop but keeps providers already added, and house ads are appended
     * either way.
     */
    protected void initializePriority(boolean inMixedMode) {
        mAdsServices = new ArrayList<>();

        if (!inMixedMode) {
            if (mBannersProvidersConfiguration != null) {
                try {
                    for (int i = 0; i < mBannersProvidersConfiguration.length(); i++) {
                        JSONObject obj = mBannersProvidersConfiguration.getJSONObject(i);
                        if (obj.has("provider")) {
                            String placementid = null;
                            String providerAdKey = null;
                            if (obj.has("adKey")) {
                                providerAdKey = obj.getString("adKey");
                            }
                            if (obj.has("placementid")) {
                                placementid = obj.getString("placementid");
                            }
                            if (providerAdKey == null || providerAdKey.isEmpty()) {
                                continue;
                            }
                            addProvider(obj.getString("provider"), providerAdKey, placementid, obj.optJSONObject("attributes"));
                        } else {
                            Log.e(TAG, "the provider at index: " + i + " is missing the key: provider");
                        }
                    }
                } catch (JSONException e) {
                    Log.e(TAG, "failed to parse banners providers, exception: " + e.getMessage());
                }
            }
        }
        createHouseAdsService();
        mAdsServices.add(mHouseAdsService);
    }

    protected JSONArray createJSONArray(String jsonStringArray) throws JSONException {
        return new JSONArray(jsonStringArray);
    }

    /**
     * Created once; later rebuilds reuse the same instance, so its state survives configuration
     * updates.
     */
    protected void createHouseAdsService() {
        if (mHouseAdsService == null)
            mHouseAdsService = new HouseAdsService(mStore, mOrientation, this, mAppInfo);
    }

    /**
     * Consent is checked first, so a blocked provider adds nothing. Names match in any case, and a
     * null AdMob key falls back to the key read from the launch settings. AppLovin and MoPub
     * become RealAdsService with their provider class name; only MoPub creation is wrapped, so its
     * failure is logged rather than thrown. Unknown names are logged and ignored.
     */
    protected void addProvider(String adsProvider, String adsProviderAdKey, String placementid, JSONObject adMobExtras ) {
        ConsentInstructor consentInstructor = (ConsentInstructor) ServiceManager.instance().getConsentInstructor();
        if (!consentInstructor.shouldBlock(adsProvider)) {
            if (adsProvider.equalsIgnoreCase("admob")) {
                if (adsProviderAdKey == null)
                    adsProviderAdKey = mLocalAdMobKey;
                AdMobAdsService adsService = createAdMobAdsService(adsProviderAdKey, adMobExtras);
                mAdsServices.add(adsService);
            } else if (adsProvider.equalsIgnoreCase("applovin")) {
                RealAdsService adsService = createRealAdsService(adsProviderAdKey, placementid,
                        "com.privotec.publishingsdk.adsproviders.applovin.AppLovinAdsProviders", "applovin");
                mAdsServices.add(adsService);
            } else if (adsProvider.equalsIgnoreCase("mopub")) {
                try {
                    RealAdsService adsService = createRealAdsService(adsProviderAdKey, placementid,
                            "com.privotec.publishingsdk.adsproviders.mopub.MoPubAdsProviders", "mopub");
                    mAdsServices.add(adsService);
                } catch (Exception e) {
                    Log.e(TAG, "mopub banners was not initialized " + e.getMessage());
                }
            } else {
                Log.e(TAG, "provider: " + adsProvider + " is unknown");
            }
        }
    }

    /**
     * Both factories pass the shared mConnectivity array and the orientation to each new service.
     */
    protected RealAdsService createRealAdsService(String adsProviderAdKey, String placementid, String providerClassName, String logName) {
        return new RealAdsService(mConnectivity, adsProviderAdKey, placementid, providerClassName, logName, mOrientation);
    }

    protected AdMobAdsService createAdMobAdsService(String adsProviderAdKey, JSONObject adMobExtras) {
        return new AdMobAdsService(mConnectivity, adsProviderAdKey, "admob", mOrientation, adMobExtras);
    }

    /**
     * Reads scalar settings on the calling thread, rebuilds the list on the UI thread, then
     * notifies the delegate; called off the UI thread, the delegate can be notified before the
     * rebuild runs.
     */
    @Override
    public void onConfigurationUpdate() {
        Log.v(TAG, "banners: onConfigurationUpdate");
        onConfigurationUpdateReadConfiguration();

        mAppInfo.getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                onConfigurationUpdateLoadWaterfall();
            }
        });

        mDelegate.onBannerConfigurationUpdate();
    }

    protected void onConfigurationUpdateReadConfiguration() {
        mShowBannerAds = mBannersConfiguration.getBool("showBannerAds", true);
        // Turning showBannerAds off hides the current banner at once.
        if (!mShowBannerAds) {
            hide();
        }
        // adDisplayTime is given in seconds, default 30.
        mAdDisplayTime = mBannersConfiguration.getInt("adDisplayTime", 30) * 1000;
        // Zero is kept only when AdMob is the sole keyed provider; negatives, and zero in any
        // other setup, fall back. Example: 0 with only AdMob stays 0; 0 with AdMob and AppLovin
        // becomes 30000; -5 gives -5000 and becomes 30000.
        if (mAdDisplayTime <= 0 && (mAdDisplayTime < 0 || !onlyAdMobIsConfigured())) {
            mAdDisplayTime = 30 * 1000;// fall back to 30 seconds
        }
    }

    protected void onConfigurationUpdateLoadWaterfall() {
        JSONArray oldArray = mBannersProvidersConfiguration;
        mBannersProvidersConfiguration = mBannersConfiguration.getJSONArray("bannersProviders");
        // Both null, or equal arrays, return early so the services are not rebuilt on every
        // update.
        if ((mBannersProvidersConfiguration == null && oldArray == null) || (mBannersProvidersConfiguration != null && oldArray != null && Utils.compareJsonArrays(mBannersProvidersConfiguration, oldArray))) {
            return;
        }

        // A banner on screen is hidden before the rebuild and shown again afterwards, so the
        // rebuilt services take over the display.
        boolean isShowing = mCurrentlyShownAdsService != null;
        if (isShowing)
            hide();

        initAdsServices(false);
        // After initialization, each service in the new list configures its blocking view again
        // and reloads its configuration.
        for (AdsService service : mAdsServices) {
            service.getBlockingView().configureView(mBannersConfiguration);
            service.reloadConfiguration();
        }

        if (isShowing) {
            show();
        }
    }

    @Override
    public boolean show() {
        return show(false);
    }

    /**
     * Returns true when the banner is already shown or a display has been posted, though the ad
     * itself appears later on the UI thread; false covers the mixed audience, showBannerAds off, a
     * visible location view and a playing rewarded ad.
     */
    @Override
    public boolean show(boolean forcedShow) {

        if (ServiceManager.instance().getGlobalData().getAudience().getAudienceMode() == GlobalData.AudienceMode.MIXED_UNKNOWN) {
            Log.v(TAG, "banners: show, Age was not set - will not show banners.");
            return false;
        } else {
            Log.v(TAG, "banners: show");
        }

        if (!mShowBannerAds) {
            Log.v(TAG, "banners: show return false because mShowBannerAds: false");
            return false;
        } else {
            if (mBannerIsShown) {
                Log.v(TAG, "banners: show return true because banners is already shown");
                return true;
            }

            if (ServiceManager.instance() != null) {
                if (ServiceManager.instance().getLocationMgr() != null && ServiceManager.instance().getLocationMgr().isViewVisible()) {
                    Log.v(TAG, "banners: show return false because a location is visible !");
                    return false;
                }
                if (ServiceManager.instance().getRewardedAdsService() != null && ServiceManager.instance().getRewardedAdsService().isAdPlaying()) {
                    Log.v(TAG, "banners: show return false because a rewarded ad is playing !");
                    return false;
                }
            }

            mAppInfo.getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // A hide() still in progress wins over this queued display.
                    if (!mHiding) {
                        displayAd();
                        // Besides showing whatever is ready now, asks the top-priority service for
                        // a new ad to start the waterfall.
                        requestNewAd(0);
                    }
                }
            });
        }

        return true;
    }

    protected void requestNewAd(int index) {
        // Does nothing while paused or before the list exists; an index past the end is ignored.
        if (mBannersPaused || mAdsServices == null) {
            Log.d(TAG, "Banners in pause state, not requesting new ad !");
            return;
        }
        Log.v(TAG,"banners: requestNewAd, idx: " + index);
        if (index < mAdsServices.size()) {
            AdsService adsService = mAdsServices.get(index);
            adsService.requestNewAd();
        }
    }

	/**
	 * While paused, cancels any pending timer instead of scheduling. With mAdDisplayTime 0 it
	 * requests at once when the network is up, otherwise after 30000 ms on a new Timer not stored
	 * in mDisplayAdTimer, which hide and onPaused therefore do not cancel. Otherwise the pending
	 * timer is replaced by one firing after mAdDisplayTime, 30000 ms by default.
	 */
	protected void scheduleNewRequest() {
        if (mBannersPaused) {
            synchronized (BannersImpl.this) {
                if (mDisplayAdTimer != null) {
                    mDisplayAdTimer.cancel();
                    mDisplayAdTimer = null;
                }
            }
            return;
        }

		Log.v(TAG, "banners: scheduleNewRequest");
        if (mAdDisplayTime == 0) {
            if (mConnectivity[0]) {
                requestNewAd(0);
            } else {
                runTimerToRequestNewAd(new Timer(), 30000);
            }
        } else {
            synchronized (BannersImpl.this) {
                if (mDisplayAdTimer != null) {
                    mDisplayAdTimer.cancel();
                    mDisplayAdTimer = null;
                }

                mDisplayAdTimer = new Timer();
                runTimerToRequestNewAd(mDisplayAdTimer, mAdDisplayTime);
            }
        }
	}

    /**
     * The timer thread posts the request to the UI thread, always restarting at index 0; a
     * scheduling failure, such as on a cancelled Timer, is only logged.
     */
    protected void runTimerToRequestNewAd(Timer timer, long adDisplayTime) {
        try {
            timer.schedule(new TimerTask() {

                @Override
                public void run() {
                    mAppInfo.getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            requestNewAd(0);
                        }
                    });
                }
            }, adDisplayTime);
        } catch (Exception e) {
            Log.e(TAG, "banners: runTimerToRequestNewAd exception: " + e.getMessage());
        }
    }

    /**
     * Walks the list in order and stops at the first ready service that shows; showAd logs the
     * impression and hides any previous service. The warning mentions house ads whenever nothing
     * was shown.
     */
    protected void displayAd() {
        Log.v(TAG,"banners: displayAd");
        boolean isAdShown = false;

        if (mAdsServices == null)
            return;

        for (AdsService adsService : mAdsServices) {
            if (adsService.isReady()) {
                Log.v(TAG,"banners: displayAd, " + adsService.getName() + ", is ready");
                isAdShown = showAd(adsService, false);
                if (isAdShown) {
                    Log.v(TAG,"banners: displayAd return true, showing: " + adsService.getName());
                    break;
                } else {
                    Log.v(TAG,"banners: displayAd, failed to show: " + adsService.getName());
                }
            } else {
                Log.v(TAG,"banners: displayAd, " + adsService.getName() + " is not ready.");
            }
        }
        if (!isAdShown) {
            Log.w(TAG, "house ads failed to show");
        }
    }

    /**
     * mBannerIsShown is cleared immediately, while removing the view and notifying the delegate
     * happen later on the UI thread, and only if a service was shown.
     */
    @Override
    public void hide() {

        // Blocks displays queued by show() until the UI runnable below clears it.
        mHiding = true;

        Log.v(TAG,"banners: hide");

        synchronized (BannersImpl.this) {
            if (mDisplayAdTimer != null) {
                mDisplayAdTimer.cancel();
                mDisplayAdTimer = null;
            }
        }

        mAppInfo.getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Log.v(TAG,"banners: synced hide");
                if (mCurrentlyShownAdsService != null) {
                    mCurrentlyShownAdsService.hide();
                    mDelegate.onBannerHidden();
                    mCurrentlyShownAdsService = null;
                }

                mHiding = false;
            }
        });

        mBannerIsShown = false;
    }

    /**
     * Needs landscape, banners enabled in configuration and a blocking view reported by the first
     * service in the list, which is house ads when no provider is configured.
     */
    @Override
    public boolean isBlockingViewNeeded() {
        return mOrientation.compareToIgnoreCase("landscape") == 0
                && mBannersConfiguration.getBool("showBannerAds", true) && mAdsServices.get(0).getBlockingView().showBlockingAdsView();
    }

    @Override
    public void setLanguage(String language) {
        mBannersConfiguration.setLanguage(language);
    }

    @Override
    public float getAdHeight() {
        return mAdHeight;
    }

    /**
     * Ignored unless the banner is on and not paused. The ad is shown directly on the main thread
     * or posted there, and the refresh timer is re-armed only when mAdDisplayTime is positive.
     */
    @Override
    public void onBannerReady(final AdsService adsService) {
        Log.v(TAG,"banners: onBannerReady: " + adsService.getName());
        if (mBannerIsShown && !mBannersPaused) {
            if (Looper.getMainLooper().getThread() == Thread.currentThread()) {
                showAd(adsService, true);
            } else {
                mAppInfo.getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        showAd(adsService, true);
                    }
                });
            }

            if (mAdDisplayTime > 0)
                scheduleNewRequest();
        }
    }

    /**
     * A disabled instance never shows. Showing the current service again only logs another
     * impression. A new service is shown first and the old one hidden only after success, so a
     * failed attempt leaves the old banner in place; onBannerShown fires only when the banner was
     * not yet marked shown.
     */
    protected boolean showAd(AdsService adsService, boolean presentedBySdkCall) {
        if (!mEnabled) {
            return false;
        }
        Log.v(TAG,"banners: showAd " + adsService.getName());
        if (mCurrentlyShownAdsService == adsService) {
            Log.v(TAG,"banners: showAd " + adsService.getName() + ", is already shown");
            adsService.logAnalytics("Ad Impression", presentedBySdkCall);
            return true;
        }
        boolean isShown = adsService.show();
        if (isShown) {
            adsService.logAnalytics("Ad Impression", presentedBySdkCall);
            Log.v(TAG,"banners: showAd " + adsService.getName() + " is shown");
            if (!mBannerIsShown) {
                mBannerIsShown = true;
                Log.v(TAG,"banners: showAd " + adsService.getName() + " is shown, notify application");
                mDelegate.onBannerShown();
            }
            if (mCurrentlyShownAdsService != null) {
                Log.v(TAG,"banners: showAd " + adsService.getName() + ", is already shown");
                mCurrentlyShownAdsService.hide();
            }
            mCurrentlyShownAdsService = adsService;
        } else {
            // when house ads are disabled, still report the banner as shown
            if (adsService == mHouseAdsService) {
                String houseAdsMode = mBannersConfiguration.getString("houseAdsMode");
                if (houseAdsMode != null && houseAdsMode.compareToIgnoreCase("disable") == 0) {
                    if (!mBannerIsShown) {
                        mBannerIsShown = true;
                        mDelegate.onBannerShown();
                    }
                }
            }
        }
        return isShown;
    }

    /**
     * Acts only while the banner is on and not paused. A house ads failure just reschedules;
     * otherwise the failing service's index is found and the next one tried. Example: with [admob,
     * applovin, house], an AdMob failure requests index 1, and an AppLovin failure shows house ads
     * and reschedules.
     */
    @Override
    public void onBannerFailed(AdsService adsService) {
        Log.v(TAG,"banners: onBannerFailed: " + adsService.getName());

        if (mBannerIsShown && !mBannersPaused) {
            if (adsService == mHouseAdsService) {//handling house ads failure
                scheduleNewRequest();
            } else {
                for (int i = 0; i < mAdsServices.size(); i++) {
                    AdsService adsServiceToCompare = mAdsServices.get(i);
                    if (adsServiceToCompare == adsService) {
                        Log.v(TAG,"banners: onBannerFailed: " + adsService.getName() + ", try to shown next ad, idx: " + (i + 1));
                        AdsService nextAdsService = mAdsServices.get(i + 1);
                        if (nextAdsService == mHouseAdsService) {
                            Log.v(TAG,"banners: no ad is ready, show house ads");
                            if (Looper.getMainLooper().getThread() == Thread.currentThread()) {
                                showHouseAdsOnUiThread();
                            } else {
                                mAppInfo.getActivity().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        showHouseAdsOnUiThread();
                                    }
                                });
                            }
                            scheduleNewRequest();
                        } else {
                            final int nextIndex = i + 1;
                            mAppInfo.getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    requestNewAd(nextIndex);
                                }
                            });
                        }
                    }
                }
            }
        }
    }

    /**
     * When even house ads cannot be shown, the delegate is told the banner failed.
     */
    protected void showHouseAdsOnUiThread() {
        boolean isShown = showAd(mHouseAdsService, false);
        if (!isShown) {
            mDelegate.onBannerFailed();
        }
    }

    /**
     * Reads the static flag that every instance shares.
     */
    @Override
    public boolean isShown() {
        return mBannerIsShown;
    }

    @Override
    public boolean isActive() {
        // Reads the configuration on each call, not the mShowBannerAds value cached at the last
        // update.
        return mBannersConfiguration.getBool("showBannerAds", true);
    }

    @Override
    public boolean isAlignedToTop() {
        return mBannersConfiguration.getBool("showAdsAtTop", false);
    }

    @Override
    public boolean shouldScaleScene() {
        // Scaling needs both banners enabled and scaleScene set.
        return mBannersConfiguration.getBool("showBannerAds", true) && mBannersConfiguration.getBool("scaleScene", false);
    }


	/**
	 * House ads resume every time; the refresh timer restarts only when onPaused had set the
	 * paused flag.
	 */
	@Override
	public void onResume(AppLifeCycleResumeState resumeState, Object caller) {
        mHouseAdsService.onResume();
		if (mBannersPaused) {
			mBannersPaused = false;
			scheduleNewRequest();
		}
	}

	/**
	 * The paused flag is set only when a refresh timer was pending; with none pending,
	 * requestNewAd stays unblocked after a pause.
	 */
	@Override
	public void onPaused() {
        mHouseAdsService.onPaused();
		synchronized (BannersImpl.this) {
			if (mDisplayAdTimer != null) {
				mBannersPaused = true;
				mDisplayAdTimer.cancel();
				mDisplayAdTimer = null;
			}
		}
	}

    /**
     * Only showAd checks mEnabled, so while disabled, requests and timers go on but nothing new is
     * shown.
     */
    @Override
    public void disable() {
        mEnabled = false;
    }

    @Override
    public void reset() {
        mEnabled = true;
    }

    /**
     * The configured "ecpm" value, 0 when absent.
     */
    @Override
    public float getEcpm() {
        return mBannersConfiguration.getFloat("ecpm", 0);
    }

	protected BannersConfiguration mBannersConfiguration;

	protected PublishingSDKAppInfo mAppInfo;

    /**
     * Static, so the shown state is shared by every instance of the class; the public constructor
     * resets it to false.
     */
    protected static boolean mBannerIsShown = false;
    protected boolean mEnabled;
    /**
     * Banner height set in initAdsServices to 90, 60 or 50 by size class.
     */
    protected int mAdHeight;
}
