/*
 * Builds and holds the single running set of SDK services and is the entry point games and
 * services reach through instance(). start first builds the manager with the shared settings map,
 * lifecycle, time, consent and configuration objects, publishes it, then builds the ad, banner,
 * location and rewarded services, all sharing the settings, app info and lifecycle manager.
 * Consent is then settled, and the lifecycle manager is told the activity is resumed. The
 * configuration fetcher calls back onConfigurationLoaded, which marks the SDK ready once. It also
 * serves as the Logger, filtering by a level set at runtime.
 */
package com.privotec.publishingsdk.core;

import android.app.Activity;
import android.content.res.Configuration;
import android.util.Log;
import android.view.ViewGroup;

import com.privotec.publishingsdk.analytics.AnalyticsImpl;
import com.privotec.publishingsdk.banners.BannersImpl;
import com.privotec.publishingsdk.configurationfetcher.ConfigurationFetcherImpl;
import com.privotec.publishingsdk.configurationfetcher.ExternalConfiguration;
import com.privotec.publishingsdk.core.utils.PSDKTimeManager;
import com.privotec.publishingsdk.monetization.interstitials.InterstitialsImpl;
import com.privotec.publishingsdk.monetization.locationmgr.LocationMgrImpl;
import com.privotec.publishingsdk.monetization.promotionpage.PromotionPageImpl;
import com.privotec.publishingsdk.rewardedads.RewardedAdsServiceImpl;
import com.privotec.publishingsdk.runtimeconfig.RuntimeConfigImpl;
import com.privotec.publishingsdk.core.utils.Utils;
import com.privotec.publishingsdk.services.AppsFlyer;
import com.privotec.publishingsdk.services.Banners;
import com.privotec.publishingsdk.services.BannersDelegate;
import com.privotec.publishingsdk.services.ConfigurationDelegate;
import com.privotec.publishingsdk.services.ConfigurationFetcher;
import com.privotec.publishingsdk.services.Consent;
import com.privotec.publishingsdk.services.ConsentInstructor;
import com.privotec.publishingsdk.services.ConsentManager;
import com.privotec.publishingsdk.services.ExternalConfigurationService;
import com.privotec.publishingsdk.services.JSExecutor;
import com.privotec.publishingsdk.services.JSExecutorImpl;
import com.privotec.publishingsdk.services.LocationMgrDelegate;
import com.privotec.publishingsdk.services.LocationMgrInternal;
import com.privotec.publishingsdk.services.Logger;
import com.privotec.publishingsdk.services.RewardedAdsDelegate;
import com.privotec.publishingsdk.services.RewardedAdsService;
import com.privotec.publishingsdk.services.RuntimeConfig;
import com.privotec.publishingsdk.services.Singular;
import com.privotec.publishingsdk.services.UserData;
import com.privotec.publishingsdk.services.UserDataImpl;

import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The running SDK. A game starts it once with its activity, its settings, its StartupDelegate and
 * the delegates of its banners, locations and rewarded videos; instance() then hands out its
 * services. A getter whose service is not part of the SDK returns null.
 */
public class ServiceManager implements ConfigurationDelegate, Logger {
    /**
     * Null until start runs; each start call replaces it with a new manager.
     */
    private static volatile ServiceManager sInstance;

    private final PublishingSDKAppInfo mAppInfo;
    private final Map<String, Object> mSettings;
    private final String mLanguage;
    private final String mOrientation;
    private final String mStore;
    private final StartupDelegate mStartupDelegate;
    private final GlobalData mGlobalData;
    private final AppLifeCycleMgr mAppLifeCycleMgr;
    private final PSDKTimeManager mPsdkTimeManager;
    private final ConsentInstructor mConsentInstructor;
    private final ExternalConfiguration mExternalConfiguration;
    private final ConfigurationFetcherImpl mConfigurationFetcher;
    private UserDataImpl mUserData;
    private AnalyticsImpl mAnalytics;
    private RuntimeConfigImpl mRuntimeConfig;
    private BannersImpl mBanners;
    private DelegateSyncMgr mDelegateSync;
    private LocationMgrImpl mLocationMgr;
    private RewardedAdsServiceImpl mRewardedAdsService;
    private final JSExecutor mJSExecutor = new JSExecutorImpl();
    private volatile int mLogLevel;
    private boolean mReady;

    /**
     * Callers such as HttpConnector.open and ConfigurationFetcherHelper check for null and fall
     * back to defaults before start.
     */
    public static ServiceManager instance() {
        return sInstance;
    }

    public static void start(Activity activity, String settings, StartupDelegate startupDelegate, BannersDelegate bannersDelegate,
                             LocationMgrDelegate locationMgrDelegate, RewardedAdsDelegate rewardedAdsDelegate) {
        try {
            // Malformed settings surface as IllegalArgumentException carrying the JSONException as
            // its cause.
            start(activity, new JSONObject(settings), startupDelegate, bannersDelegate, locationMgrDelegate, rewardedAdsDelegate);
        } catch (JSONException e) {
            throw new IllegalArgumentException("settings are not a JSON object", e);
        }
    }

    /**
     * Creates the services, asks for consent and follows the activity, which the game has
     * resumed: the configuration is fetched once consent is recorded.
     */
    public static void start(Activity activity, JSONObject settings, StartupDelegate startupDelegate, BannersDelegate bannersDelegate,
                             LocationMgrDelegate locationMgrDelegate, RewardedAdsDelegate rewardedAdsDelegate) {
        ServiceManager serviceManager = new ServiceManager(activity, settings, startupDelegate);
        // Published before the services below are built, so a service that calls instance() while
        // being constructed finds this manager, though getters for services built after it still
        // return null.
        sInstance = serviceManager;
        serviceManager.mUserData = new UserDataImpl();
        serviceManager.mAnalytics = new AnalyticsImpl(serviceManager.mAppInfo, serviceManager.mSettings, null, serviceManager.mAppLifeCycleMgr);
        serviceManager.mRuntimeConfig = new RuntimeConfigImpl(serviceManager.mAppLifeCycleMgr, serviceManager.mSettings, startupDelegate,
                serviceManager.mAppInfo, serviceManager.mStore);
        // Banners are given the activity's content view as the parent to place their views in.
        serviceManager.mBanners = new BannersImpl(serviceManager.mAppInfo, serviceManager.mSettings, serviceManager.mAppLifeCycleMgr,
                (ViewGroup) activity.findViewById(android.R.id.content), serviceManager.mLanguage, serviceManager.mOrientation,
                serviceManager.mStore, bannersDelegate);
        // The game's location delegate is wrapped in DelegateSyncMgr, and that wrapper, not the
        // raw delegate, is what LocationMgrImpl reports to.
        serviceManager.mDelegateSync = new DelegateSyncMgr(serviceManager.mAppLifeCycleMgr, locationMgrDelegate);
        serviceManager.mLocationMgr = new LocationMgrImpl(serviceManager.mAppInfo, serviceManager.mSettings, serviceManager.mAppLifeCycleMgr,
                serviceManager.mDelegateSync);
        // Pop-up sources are registered by name, and each gets the location manager back so it can
        // report its locations to it.
        serviceManager.mLocationMgr.addSource("interstitial", new InterstitialsImpl(serviceManager.mAppInfo, serviceManager.mSettings,
                serviceManager.mAppLifeCycleMgr, serviceManager.mLanguage, serviceManager.mLocationMgr));
        serviceManager.mLocationMgr.addSource("promotionPage", new PromotionPageImpl(serviceManager.mAppInfo, serviceManager.mSettings,
                serviceManager.mStore, serviceManager.mLocationMgr));
        serviceManager.mRewardedAdsService = new RewardedAdsServiceImpl(serviceManager.mAppInfo, serviceManager.mSettings,
                serviceManager.mAppLifeCycleMgr, rewardedAdsDelegate);
        final ConsentInstructor consentInstructor = serviceManager.mConsentInstructor;
        consentInstructor.manageConsent();
        // With consent already recorded it is applied to every provider at once; otherwise the
        // same call runs from the listener when a valid status arrives.
        if (consentInstructor.recievedConsent()) {
            consentInstructor.setConsentToAllProviders(false);
        } else {
            consentInstructor.registerToConsentStatus(new ConsentManager.ConsentListener() {
                @Override
                public void onReceivedValidConsentStatus() {
                    consentInstructor.setConsentToAllProviders(false);
                }
            });
        }
        serviceManager.mAppLifeCycleMgr.onActivityResumed(activity);
    }

    private ServiceManager(Activity activity, JSONObject settings, StartupDelegate startupDelegate) {
        // The settings are converted to a map once, and that one map is shared by GlobalData and
        // every service.
        Map<String, Object> settingsMap = Utils.jsonKeyValueToMap(settings);
        PublishingSDKAppInfo appInfo = new PublishingSDKAppInfo(activity);
        mAppInfo = appInfo;
        mSettings = settingsMap;
        mStartupDelegate = startupDelegate;
        mGlobalData = new GlobalData(settingsMap);
        mAppLifeCycleMgr = new AppLifeCycleMgr(activity);
        mPsdkTimeManager = new PSDKTimeManager(activity);
        // Registered so the time manager follows the activity's lifecycle events.
        mAppLifeCycleMgr.register(mPsdkTimeManager);
        mConsentInstructor = new ConsentInstructor(settings, appInfo, new ConsentManager(settings, activity, startupDelegate));
        mExternalConfiguration = new ExternalConfiguration(settingsMap);
        JSONObject fetcherConfig = settings.optJSONObject("configurationFetcher");
        // Defaults where the settings lack a key: the language comes from the device locale, the
        // orientation from the current screen (a landscape device with no "orientation" gives
        // "landscape"), and the store is "google".
        boolean landscape = activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
        mLanguage = settings.optString("language", Locale.getDefault().getLanguage());
        mOrientation = settings.optString("orientation", landscape ? "landscape" : "portrait");
        mStore = settings.optString("store", "google");
        // Passes this manager as the ConfigurationDelegate, so the fetcher reports back through
        // onConfigurationLoaded.
        mConfigurationFetcher = new ConfigurationFetcherImpl(appInfo, mAppLifeCycleMgr,
                mLanguage,
                mStore,
                fetcherConfig == null ? null : Utils.jsonKeyValueToMap(fetcherConfig),
                settings.optString("sdkVersion", null),
                settings.optString("gameEngine", null),
                mOrientation,
                this, settings);
    }

    @Override
    public void onConfigurationLoaded() {
        // The flag is tested and set under the lock so only the first call goes on; the callbacks
        // run outside it, with the location manager told before the game's onPSDKReady.
        synchronized (this) {
            if (mReady) {
                return;
            }
            mReady = true;
        }
        mLocationMgr.onPsdkReady();
        mStartupDelegate.onPSDKReady();
    }

    public Analytics getAnalytics() {
        return mAnalytics;
    }

    public RuntimeConfig getRuntimeConfig() {
        return mRuntimeConfig;
    }

    public Banners getBanners() {
        return mBanners;
    }

    public LocationMgrInternal getLocationMgr() {
        return mLocationMgr;
    }

    public DelegateSyncMgr getDelegateSync() {
        return mDelegateSync;
    }

    public JSExecutor getJSExecutor() {
        return mJSExecutor;
    }

    public RewardedAdsService getRewardedAdsService() {
        return mRewardedAdsService;
    }

    /**
     * No AppsFlyer or Singular service is built, so these always return null.
     */
    public AppsFlyer getAppsFlyer() {
        return null;
    }

    public Singular getSingular() {
        return null;
    }

    public AppLifeCycleMgr getAppLifeCycleMgr() {
        return mAppLifeCycleMgr;
    }

    public GlobalData getGlobalData() {
        return mGlobalData;
    }

    public Consent getConsentInstructor() {
        return mConsentInstructor;
    }

    public ConfigurationFetcher getConfigurationFetcher() {
        return mConfigurationFetcher;
    }

    public UserData getUserData() {
        return mUserData;
    }

    public ExternalConfigurationService getExternalConfiguration() {
        return mExternalConfiguration;
    }

    public PSDKTimeManager getPsdkTimeManager() {
        return mPsdkTimeManager;
    }

    /**
     * The manager is its own Logger, so every service shares this one level.
     */
    public Logger getLogger() {
        return this;
    }

    public void setLogLevel(int logLevel) {
        // Volatile so a level set on one thread is seen by log calls on others; until it is set
        // the level is 0.
        mLogLevel = logLevel;
    }

    /**
     * Prints messages at or below the log level the remote configuration sets.
     */
    @Override
    public void log(String tag, String message, int level) {
        if (level <= mLogLevel) {
            // Levels at or below 1 print as errors, 2 as warnings and higher as debug: with the
            // level set to 2, a level-1 message prints as an error, level 2 as a warning, and
            // level 3 is dropped.
            Log.println(level <= 1 ? Log.ERROR : level == 2 ? Log.WARN : Log.DEBUG, tag, message);
        }
    }
}
