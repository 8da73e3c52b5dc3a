/*
 * Fetches a flat key/value remote configuration and hands it to registered delegates. A fetch
 * starts only after consent, on a new session or app restart. It first obtains advertising-id
 * info, then POSTs device, user, experiment and audience parameters from a background thread. The
 * result becomes the in-memory configuration and, after a delay, is written to a cache file. A
 * timer races the download; if the timer fires first, or the download fails, the cached file is
 * loaded instead, and delegates are told at most once per fetch whether any configuration exists.
 * A connectivity receiver registered in the constructor and removed in onDestroy replays a pending
 * fetch when the network returns.
 */
package com.privotec.publishingsdk.configurationfetcher;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Build;
import android.support.annotation.NonNull;
import android.util.Log;

import com.privotec.publishingsdk.core.AppLifeCycleDelegate;
import com.privotec.publishingsdk.core.AppLifeCycleMgr;
import com.privotec.publishingsdk.core.AppLifeCycleResumeState;
import com.privotec.publishingsdk.core.GlobalData;
import com.privotec.publishingsdk.core.HttpConnector;
import com.privotec.publishingsdk.core.Language;
import com.privotec.publishingsdk.core.PublishingSDKAppInfo;
import com.privotec.publishingsdk.core.ServiceManager;
import com.privotec.publishingsdk.core.utils.AdvertisingIdClient;
import com.privotec.publishingsdk.core.utils.ConfigurationFetcherHelper;
import com.privotec.publishingsdk.core.utils.LocalStorage;
import com.privotec.publishingsdk.core.utils.PublishingSDKFileUtils;
import com.privotec.publishingsdk.core.utils.Utils;
import com.privotec.publishingsdk.services.ConfigurationDelegate;
import com.privotec.publishingsdk.services.ConfigurationFetcher;
import com.privotec.publishingsdk.services.ConfigurationFetcherDelegate;
import com.privotec.publishingsdk.services.ConsentInstructor;
import com.privotec.publishingsdk.services.ConsentManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Timer;
import java.util.TimerTask;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ConfigurationFetcherImpl extends AppLifeCycleDelegate implements ConfigurationFetcher, Language {

    private final static String TAG = ConfigurationFetcherImpl.class.getSimpleName();

    /**
     * Raw string value per top-level key of the last accepted configuration; nested JSON objects
     * are stored as their JSON text. It is null when nothing could be loaded, and it is replaced
     * as a whole, never merged.
     */
    private HashMap<String, String> mConfiguration;

    private static final String CONFIGURATION_FILE_NAME = "configuration.json";

    private static final String CONFIG_KEY_SERVER_DOMAIN = "serverDomain";
    private static final String DEFAULT_SERVER_DOMAIN = "gateway.ttpsdk.info";

    private PublishingSDKAppInfo mAppInfo;

    /**
     * Fallback JSON that lookForPlacments consults when the fetched configuration has no entry for
     * the requested key.
     */
    private JSONObject mLocalConfig;
    private String mLanguage;
    /**
     * Comma-joined list built by addConfigurationType and sent as the "type" request parameter.
     */
    private String mConfigurationType;
    private String mOrientation;
    /**
     * Stops loadConfiguration from starting a second fetch while one is still running.
     */
    private boolean mInProgress;
    /**
     * Set at the start of each fetch and cleared by the first notification, so the timer and the
     * loader thread do not both notify delegates.
     */
    private boolean mNotifyDelegates;
    private String mSdkVersion;
    private String mStore;
    private Map<String, Object> mConfigurationFetcherConfig;
    private final List<ConfigurationFetcherDelegate> mConfigurationFetcherDelegates;
    private PublishingSDKFileUtils mFileUtils;
    /**
     * True between onPaused and the next resume; the connectivity receiver does not replay a
     * pending fetch while it is set.
     */
    private boolean mInBG;
    /**
     * Seeded in the constructor and kept current by the connectivity receiver; it decides whether
     * a download is attempted and how long the timer waits.
     */
    private boolean mConnectivity;
    /**
     * Set by the fetch timer. Once true, a downloaded map is no longer swapped in, and a changed
     * experiment makes the download be ignored.
     */
    private boolean mTimeoutElapsed;
    private String mGameEngine;
    /**
     * Per-key cache of parsed dictionaries. It is also the lock under which mConfiguration is
     * swapped, so a reader never pairs a new configuration with stale parses.
     */
    private Map<String, Map<String, Object>> mDictionaries;
    /**
     * True only when the last download produced a usable map; notifyOnConfigurationFetched reads
     * it to decide whether to fall back to the cached file.
     */
    private boolean mRemoteLoad;
    private ConfigurationDelegate mDelegate;
    /**
     * Resume state of a fetch that was requested but not yet attempted; cleared after each
     * download attempt.
     */
    private AppLifeCycleResumeState mPendingUpdate;
    private Timer mTimer;
    private AdvertisingIdClient.AdInfo mAdInfo;
    private BroadcastReceiver mConnectivityReceiver;

    private static final String CONFIG_KEY_BUCKET = "bucket";
    private static final String CONFIG_KEY_CONFIG_PATH = "configPath";
    private static final String CONFIG_KEY_TIMEOUT_FOR_WAITING_TO_DOWNLOAD = "remoteConfigDownloadTimeOut";

    private static final String CONFIG_GLOBAL = "global";

    private static final String CONFIG_LOG_LEVEL = "logLevel";

    private static final String CONFIG_PROFILE_ID = "profileId";
    private static final String CONFIG_PROFILE_NAME = "profileName";

    public ConfigurationFetcherImpl(
            PublishingSDKAppInfo appInfo,
            AppLifeCycleMgr appLifeCycleMgr,
            String language,
            String store,
            Map<String, Object> configurationFetcherConfig,
            String sdkVersion,
            String gameEngine,
            String orientation,
            ConfigurationDelegate delegate,
            JSONObject json) {
        mLocalConfig = json;
        mInBG = false;
        mInProgress = false;
        mStore = store;
        mAppInfo = appInfo;
        mLanguage = language;
        mOrientation = orientation;
        mSdkVersion = sdkVersion;
        mGameEngine = gameEngine;
        // Initial network state; later changes arrive only through the broadcast receiver.
        mConnectivity = Utils.isNetworkAvailable(appInfo.getActivity());
        mConfigurationType = "";
        mConfigurationFetcherConfig = configurationFetcherConfig;
        mFileUtils = new PublishingSDKFileUtils();
        mConfigurationFetcherDelegates = new ArrayList<>();
        mDictionaries = new HashMap<>();
        mRemoteLoad = false;
        mDelegate = delegate;
        // Registration makes this object receive onPaused, onResume and onDestroy from the
        // lifecycle manager, which start fetches and release the receiver.
        appLifeCycleMgr.register(this);
        initConnectivityManager();
        // Loading the cached file here makes getString and getDictionary answer before any
        // download. The result is null when no file exists, when the file is unreadable, or when
        // the upgrade check discarded it.
        mConfiguration = loadPreviousConfiguration();

        Log.d(TAG, "PSDK FULL VERSION 4.20.1.932.1");
    }

    /**
     * Tracks network changes and replays a pending fetch once the network is back.
     */
    private void initConnectivityManager() {
        mConnectivityReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (Utils.isNetworkAvailable(mAppInfo.getActivity())) {
                    mConnectivity = true;
                    // A replay happens only when a fetch is still pending and the app is in the
                    // foreground. The pending state passed in is always a new-session or restart
                    // state, so onResumeInternal takes its fetch branch.
                    if (mPendingUpdate != null && !mInBG) {
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                // The Runnable itself is passed as the non-null obj argument.
                                onResume(mPendingUpdate, this);
                                mPendingUpdate = null;
                            }
                        }).start();
                    }
                } else {
                    mConnectivity = false;
                }
            }
        };
        // The receiver stays registered until onDestroy unregisters it from the same activity.
        mAppInfo.getActivity().registerReceiver(mConnectivityReceiver, new IntentFilter("android.net.conn.CONNECTIVITY_CHANGE"));
    }

    @Override
    public void onDestroy() {
        mAppInfo.getActivity().unregisterReceiver(mConnectivityReceiver);
    }

    @Override
    public void addConfigurationType(String type) {
        if (mConfigurationType.isEmpty()) {
            mConfigurationType = type;
        } else {
            mConfigurationType = mConfigurationType + "," + type;
        }
    }

    @Override
    public void addConfigurationFetcherDelegate(ConfigurationFetcherDelegate delegate) {
        mConfigurationFetcherDelegates.add(delegate);
    }

    @Override
    public void setLanguage(String language) {
        mLanguage = language;
    }

    @Override
    public String getString(String key) {
        if (mConfiguration != null)
            return mConfiguration.get(key);
        return null;
    }

    @Override
    public Map<String, Object> getDictionary(String key) {
        synchronized (mDictionaries) {
            if (mConfiguration != null) {
                Map<String, Object> dic = mDictionaries.get(key);
                if (dic != null) {
                    return dic;
                }
                String strDic = mConfiguration.get(key);
                if (strDic == null) {
                    return null;
                }
                try {
                    JSONObject json = new JSONObject(strDic);
                    dic = new HashMap<>();
                    Iterator<String> keyIt = json.keys();
                    while (keyIt.hasNext()) {
                        String keyStr = keyIt.next();
                        dic.put(keyStr, json.get(keyStr));
                    }
                    mDictionaries.put(key, dic);
                    return dic;
                } catch (JSONException e) {
                    Log.e(TAG, "failed to parse dictionary, exception: " + e.getMessage());
                }
            }
        }
        return null;
    }

    /**
     * Fills the caller's map from the server and returns whether the result is usable. It returns
     * false when there is no response or the body is not a JSON object. It returns true without
     * saving when a late response carries a different experiment; otherwise it schedules a save
     * and returns true.
     */
    private boolean loadServerConfiguration(HashMap<String, String> configuration) {
        ConfigurationFetcherHelper helper = new ConfigurationFetcherHelper(mConfigurationFetcherConfig, null);
        String bucket = null;
        String configPath = null;
        String serverDomain = null;
        String bundleId = mAppInfo.getAppId();
        // The helper is queried only when a fetcher config was given; otherwise bucket and path
        // stay unset and the default domain is used.
        if (mConfigurationFetcherConfig != null) {
            bucket = helper.getString(CONFIG_KEY_BUCKET);
            configPath = helper.getString(CONFIG_KEY_CONFIG_PATH);
            serverDomain = helper.getString(CONFIG_KEY_SERVER_DOMAIN);
        }

        if (serverDomain == null || serverDomain.isEmpty()) {
            serverDomain = DEFAULT_SERVER_DOMAIN;
        }

        String connType = getConnectionType();

        JSONObject parameters = new JSONObject();
        HttpConnector connector = new HttpConnector();

        StringBuilder url = new StringBuilder();
        // Endpoint has the form domain/remote-config/v4/store/bundleId, with store and bundle id
        // taken as given apart from space encoding.
        url.append(serverDomain)
                .append("/remote-config/v4/")
                .append(mStore)
                .append("/")
                .append(bundleId);
        try {
            parameters.put("language", mLanguage);
            parameters.put("type", mConfigurationType);
            parameters.put("psdkVersion", "4.20.99.1");
            parameters.put("sdkVersion", mSdkVersion);
            parameters.put("manufacturer", Build.MANUFACTURER);
            parameters.put("deviceModel", Build.MODEL);
            parameters.put("os", "Android");
            parameters.put("osVersion", Build.VERSION.RELEASE);
            parameters.put("orientation", mOrientation);
            parameters.put("connectionType", connType);
            // Session number comes from the lifecycle manager, so it reflects the session that
            // triggered this fetch.
            parameters.put("sessionNumber", ServiceManager.instance().getAppLifeCycleMgr().getSessionNumber());
            if (configPath != null && !configPath.isEmpty())
                parameters.put(CONFIG_KEY_CONFIG_PATH, configPath);
            if (bucket != null && !bucket.isEmpty())
                parameters.put(CONFIG_KEY_BUCKET, bucket);
            if (mGameEngine != null && !mGameEngine.isEmpty())
                parameters.put("gameEngine", mGameEngine);

            String experimentId = ServiceManager.instance().getGlobalData().getExperiment().getId();
            String experimentGroup = ServiceManager.instance().getGlobalData().getExperiment().getGroup();
            String userId = ServiceManager.instance().getUserData().getUserId();

            // With an anonymous user and ad tracking allowed, the advertising id is sent in place
            // of a user id. With a known user, only the user id is sent, and idfa is "cleared" or
            // "anonymous" depending on whether tracking is allowed. Without a user id, the raw
            // advertising id is sent when one was obtained and tracking is allowed.
            if (userId != null) {
                if (userId.equals("anonymous") && mAdInfo != null && !mAdInfo.isLimitAdTrackingEnabled()) {
                    // if userId is anonymous and IFA is available, send IFA instead of anonymous
                    if (mAdInfo.getId().compareTo("anonymous") != 0) {
                        parameters.put("idfa", mAdInfo.getId());
                    }
                } else {
                    parameters.put("userId", userId);
                    if (mAdInfo != null && !mAdInfo.isLimitAdTrackingEnabled()) {
                        parameters.put("idfa", "cleared");
                    } else {
                        parameters.put("idfa", "anonymous");
                    }
                }

            } else if (mAdInfo == null || mAdInfo.isLimitAdTrackingEnabled()) {
                parameters.put("idfa", "anonymous");
            } else {
                parameters.put("idfa", mAdInfo.getId());
            }


            // Experiment fields are sent only when present, so a user outside any experiment sends
            // neither.
            if (experimentId != null)
                parameters.put("experimentId", experimentId);

            if (experimentGroup != null) {
                parameters.put("experimentGroup", experimentGroup);
            }
            int age = ServiceManager.instance().getGlobalData().getAudience().getAge();
            // A negative age means unknown and is omitted from the request.
            if (age > -1) {
                parameters.put("age", age);
            }
            try {
                // When the package lookup fails, the request is still sent, just without
                // appVersion.
                String versionName = mAppInfo.getActivity().getPackageManager().getPackageInfo(mAppInfo.getActivity().getPackageName(), 0).versionName;
                if (versionName != null) {
                    parameters.put("appVersion", versionName);
                }

            } catch (PackageManager.NameNotFoundException e) {
                Log.e(TAG, "could not parse app version, it will not be send through configuration fetcher. Exception - " + e.getMessage());
            }

            GlobalData.AudienceMode audienceMode = ServiceManager.instance().getGlobalData().getAudience().getAudienceMode();
            // Both mixed sub-modes are reported as MIXED_UNKNOWN, so the server sees a single
            // mixed value.
            if (audienceMode == GlobalData.AudienceMode.MIXED_CHILDREN || audienceMode == GlobalData.AudienceMode.MIXED_NON_CHILDREN) {
                audienceMode = GlobalData.AudienceMode.MIXED_UNKNOWN;
            }
            parameters.put("audienceMode", audienceMode);

            // Only spaces are encoded; for example, a store "my store" becomes "my%20store" in the
            // path.
            replaceAll(url, " ", "%20");

            // The URL is logged only when the global data says HTTPS is not in use.
            if (!ServiceManager.instance().getGlobalData().doesWorkWithHttps()) {
                Log.d(TAG, "loadServerConfiguration url: " + url.toString());
            }
            // A null body from postData is treated as a failed download.
            String configJson = connector.postData(url.toString(), parameters.toString(), null, true);
            if (configJson == null) {
                Log.e(TAG, "loadServerConfiguration failed to download configuration from server, url: %s" + url.toString());
                return false;
            }
            // On a parse failure the caller's map may already hold some keys, but the caller
            // discards it because false is returned.
            if (!jsonToDictionary(configJson, configuration)) {
                return false;
            }

            // When the timer has already fired, delegates have seen the cached configuration. If
            // the response brings an experiment id that differs from the current one, or one where
            // there was none, it is logged as ignored and not saved. For example, current "A" and
            // response "B" is ignored, while a response with no experiment object is saved.
            if (mTimeoutElapsed) {
                try {
                    ConfigurationFetcherHelper newConfigHelper = new ConfigurationFetcherHelper(new JSONObject(configJson), null);
                    ConfigurationFetcherHelper innerJsonHelper = newConfigHelper.getHelper("experiment");
                    if (innerJsonHelper != null) {
                        String newExperimentId = innerJsonHelper.getString("id");
                        if ((experimentId == null && newExperimentId != null) ||
                                (experimentId != null && newExperimentId != null && !experimentId.equals(newExperimentId))) {
                            ServiceManager.instance().getAnalytics().logEvent(2, "remote configuration ignored", null, false, true);
                            return true;
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }

        // This save only schedules the write; the file is replaced about five seconds later.
        saveConfiguration(configuration);
        return true;
    }

    /**
     * Returns "none", "wifi", "mobile" or "unknown"; wifi is checked before mobile, and "unknown"
     * means connected by neither.
     */
    private String getConnectionType() {
        String connType;
        if (!Utils.isNetworkAvailable(mAppInfo.getActivity())) {
            connType = "none";
        } else if (Utils.isConnectedWifi(mAppInfo.getActivity())) {
            connType = "wifi";
        } else if (Utils.isConnectedMobile(mAppInfo.getActivity())) {
            connType = "mobile";
        } else {
            connType = "unknown";
        }

        return connType;
    }

    /**
     * Replaces every occurrence in place. Resuming the search after the inserted text stops a
     * replacement that contains the search string from matching again; for example, "a b c" with "
     * " → "%20" gives "a%20b%20c".
     */
    private static void replaceAll(StringBuilder builder, String from, String to) {
        int index = builder.indexOf(from);
        while (index != -1) {
            builder.replace(index, index + from.length(), to);
            index += to.length(); // Move to the end of the replacement
            index = builder.indexOf(from, index);
        }
    }

    /**
     * Writes the map to the cacheDir/ttpsdk/configuration.json file on a one-shot timer thread
     * after 5000 ms. The task cancels its own timer so the thread ends after one run. The old file
     * is removed first, and a failed write is only logged.
     */
    private void saveConfiguration(final HashMap<String, String> configuration) {
        final Timer timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                timer.cancel();
                StringBuilder sb = new StringBuilder();
                sb.append(mAppInfo.getCacheDir());
                sb.append("/ttpsdk");
                String pathName = sb.toString();
                mFileUtils.makeDir(pathName);
                sb.append("/");
                sb.append(CONFIGURATION_FILE_NAME);
                String filePath = sb.toString();
                mFileUtils.removeFile(filePath);
                String configurationStr = dictionaryToJson(configuration);
                if (!mFileUtils.saveStringToFile(filePath, configurationStr)) {
                    Log.e(TAG, "saveConfiguration failed to save configuration to file");
                }
            }
        }, 5000);
    }

    /**
     * Serialises a flat string map; an entry that put rejects is logged and skipped while the rest
     * are still written.
     */
    private String dictionaryToJson(Map<String, String> dic) {
        JSONObject json = new JSONObject();
        for (Map.Entry<String, String> entry : dic.entrySet()) {
            try {
                json.put(entry.getKey(), entry.getValue());
            } catch (JSONException e) {
                Log.e(TAG, "dictionaryToJson to convert configuration to json, exception: " + e.getMessage());
            }
        }
        return json.toString();
    }

    /**
     * Copies each top-level key into dic. getString yields nested objects as their JSON text,
     * which getDictionary later parses back. The first failing key returns false, but keys copied
     * before it stay in dic.
     */
    private boolean jsonToDictionary(String jsonStr, Map<String, String> dic) {
        JSONObject json = createJsonObject(jsonStr);
        if (json == null)
            return false;
        Iterator<String> keys = json.keys();

        try {
            while (keys != null && keys.hasNext()) {
                String key = keys.next();
                try {
                    dic.put(key, json.getString(key));
                } catch (JSONException e) {
                    Log.e(TAG, "jsonToDictionary to parse json configuration to json, exception: " + e.getMessage());
                    return false;
                }
            }
            return true;
        } catch (NoSuchElementException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Returns null instead of throwing when the text is not a JSON object.
     */
    private JSONObject createJsonObject(String configJson) {
        JSONObject json = null;
        try {
            json = new JSONObject(configJson);
        } catch (JSONException e) {
            Log.e(TAG, "failed to parse json, exception: " + e.getMessage());
        }
        return json;
    }

    /**
     * Reads the cache file written by saveConfiguration and returns null on any failure, so a
     * partly parsed map never becomes the configuration. It also runs on every fetch that did not
     * download successfully.
     */
    private HashMap<String, String> loadPreviousConfiguration() {
        HashMap<String, String> configuration = null;
        StringBuilder sb = new StringBuilder();
        sb.append(mAppInfo.getCacheDir());
        sb.append("/ttpsdk");
        sb.append("/");
        sb.append(CONFIGURATION_FILE_NAME);
        String filePath = sb.toString();
        if (!mFileUtils.isFileExist(filePath)) {
            Log.d(TAG, "loadPreviousConfiguration previous config file not exist " + filePath);
            // Recording the current version when no file exists means the next run's upgrade check
            // finds a current version and keeps the file this run writes.
            LocalStorage localStorage = new LocalStorage(mAppInfo.getActivity());
            localStorage.setString("PSDKVersionOfLastRun", "4.20.99.1");
            // no previous file
            return null;
        }

        if (checkIfUpdateTo41000()) {
            mFileUtils.removeFile(filePath);
            Log.d(TAG, "deleting old remote configuration file " + filePath);
            return null;
        }


        Log.d(TAG, "not an update to 4.10.0.0");
        String configJson = mFileUtils.getStringFromFile(filePath);
        if (configJson == null || configJson.isEmpty()) {
            Log.e(TAG, "loadPreviousConfiguration failed to read previous configuration file " + filePath);
            return null;
        }
        configuration = new HashMap<>();
        if (!jsonToDictionary(configJson, configuration)) {
            Log.e(TAG, "loadPreviousConfiguration failed to parse previous configuration file %@" + filePath);
            configuration = null;
        }
        return configuration;
    }

    private void sendAnalytics(long time) {
        // Elapsed time is whole seconds, rounded by Utils.roundTo against the listed steps before
        // it is reported.
        String currentTime = Utils.roundTo((int) time, new int[]{1, 2, 3, 4, 5, 10, 15});
        String connType = getConnectionType();

        JSONObject parameters = new JSONObject();
        try {
            parameters.put("Time", currentTime);
            parameters.put("Connection", connType);
            parameters.put("OS", Build.VERSION.RELEASE);
            parameters.put("Device model", Build.MODEL);

            if (ServiceManager.instance() != null && ServiceManager.instance().getAnalytics() != null) {
                ServiceManager.instance().getAnalytics().logEvent(3L,
                        "ConfigurationFetcher time to report",
                        parameters,
                        false,
                        true);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onPaused() {
        mInBG = true;
    }

    /**
     * Decides whether a resume starts a fetch. A new session or restart does, and so does a plain
     * resume while a new-session or restart fetch is still pending. Any other resume with a
     * non-null obj only tells delegates that connectivity changed.
     */
    private void onResumeInternal(AppLifeCycleResumeState resumeState, Object obj) {
        mInBG = false;

        Log.d(TAG, "onResumeInternal resumeState: " + resumeState);

        // A plain resume while offline with a fetch pending is left to the connectivity receiver,
        // which replays it when the network returns.
        if (resumeState == AppLifeCycleResumeState.ALCRS_RESUME && getConnectionType().equals("none") && mPendingUpdate != null) {
            return;
        }

        if (resumeState == AppLifeCycleResumeState.ALCRS_NEW_SESSION ||
                resumeState == AppLifeCycleResumeState.ALCRS_RESTART_APP ||
                (resumeState == AppLifeCycleResumeState.ALCRS_RESUME && mPendingUpdate != null &&
                        (mPendingUpdate == AppLifeCycleResumeState.ALCRS_NEW_SESSION || mPendingUpdate == AppLifeCycleResumeState.ALCRS_RESTART_APP))) {
            // An existing pending state is kept; for example, a pending NEW_SESSION stays pending
            // when a RESUME triggers the fetch.
            if (mPendingUpdate == null) {
                mPendingUpdate = resumeState;
            }
            try {
                // Advertising info may be returned directly, delivered later through the delegate,
                // or both. Each path starts loadConfiguration on its own thread, and a second
                // start arriving while the first is still running returns at once.
                mAdInfo = AdvertisingIdClient.getAdvertisingIdInfo(mAppInfo.getActivity(), new AdvertisingIdClient.AdvertisingIdUpdateDelegate() {
                    @Override
                    public void updateAdvertisingId(@NonNull AdvertisingIdClient.AdInfo adInfo) {
                        mAdInfo = adInfo;
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                loadConfiguration();
                            }
                        }).start();
                    }
                });
            } catch (Exception e) {
                // If the lookup throws, mAdInfo keeps its earlier value, and a fetch still starts
                // when that value is non-null.
                e.printStackTrace();
            }

            if (mAdInfo != null) {
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        loadConfiguration();
                    }
                }).start();
            }
        } else if (obj != null) {
            for (ConfigurationFetcherDelegate delegate : mConfigurationFetcherDelegates) {
                delegate.onConnectivityChanged();
            }
        }
    }

    @Override
    public void onResume(final AppLifeCycleResumeState resumeState, final Object obj) {
        if (((ConsentInstructor) ServiceManager.instance().getConsentInstructor()).recievedConsent()) {
            onResumeInternal(resumeState, obj);
        } else {
            ((ConsentInstructor) ServiceManager.instance().getConsentInstructor()).registerToConsentStatus(new ConsentManager.ConsentListener() {
                @Override
                public void onReceivedValidConsentStatus() {
                    onResumeInternal(AppLifeCycleResumeState.ALCRS_RESTART_APP, null);
                }
            });
        }
    }

    /**
     * Runs one fetch cycle on a background thread: it reports session start, starts the fallback
     * timer, downloads when online and notifies delegates. The unsynchronized check is a fast
     * exit, and it is repeated under the lock so two threads cannot both start a cycle.
     */
    private void loadConfiguration() {
        if (mInProgress) {
            return;
        }
        synchronized (this) {
            if (mInProgress) {
                return;
            }
            mInProgress = true;
            mNotifyDelegates = true;
            HashMap<String, String> configuration = new HashMap<>();
            // Reset so a success from an earlier cycle is not mistaken for this one.
            mRemoteLoad = false;

            String connType = getConnectionType();

            JSONObject analyticsParams = new JSONObject();
            try {
                analyticsParams.put("Online Connection Status", connType);
                // With the US locale the pattern gives values such as "Monday : 14".
                DateTimeFormatter fmt = DateTimeFormat.forPattern("EEEE : HH").withLocale(Locale.US);
                DateTime now = new DateTime();
                analyticsParams.put("Local Time", now.toString(fmt));
                if (ServiceManager.instance().getAnalytics() != null) {
                    ServiceManager.instance().getAnalytics().logEvent(3L,
                            "PSDK On Session Start",
                            analyticsParams,
                            false,
                            true);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

            mTimeoutElapsed = false;

            long msWaiting = 4000;

            if (mConfigurationFetcherConfig != null) {
                ConfigurationFetcherHelper helper = new ConfigurationFetcherHelper(mConfigurationFetcherConfig, null);
                // The configured timeout is in seconds and may be fractional; for example, 2.5
                // gives 2500 ms, and the default 4 gives 4000 ms.
                msWaiting = (long) (helper.getFloat(CONFIG_KEY_TIMEOUT_FOR_WAITING_TO_DOWNLOAD, 4) * 1000);
            }

            mTimer = new Timer();
            // Timer that races the download. Offline, it fires after 100 ms, but the synchronous
            // notification below normally clears mNotifyDelegates first, so the timer's call
            // reloads the cached file without notifying again.
            mTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    mTimeoutElapsed = true;
                    notifyOnConfigurationFetched();
                }
            }, mConnectivity ? msWaiting : 100);

            if (mConnectivity) {
                // Both readings are truncated to seconds, so a fetch shorter than a second reports
                // 0.
                long start = (new DateTime()).getMillis() / 1000;
                mRemoteLoad = loadServerConfiguration(configuration);
                long elapsed = (new DateTime()).getMillis() / 1000 - start;
                sendAnalytics(elapsed);
                // The pending fetch is cleared after any attempt, successful or not.
                mPendingUpdate = null;

                if (mRemoteLoad) {
                    // A response that arrives after the timer is not swapped in, because delegates
                    // already hold the cached configuration. Unless it was ignored, it has been
                    // scheduled for saving and is used on the next run.
                    if (!mTimeoutElapsed) {
                        // Parsed dictionaries are cached per key, so they are discarded together
                        // with the strings they were parsed from.
                        synchronized (mDictionaries) {
                            mConfiguration = configuration;
                            mDictionaries.clear();
                        }
                    }
                    // After a late response this call no longer notifies delegates, and because
                    // mRemoteLoad is true it does not reload the file.
                    notifyOnConfigurationFetched();
                    sendProfileIDAnalytics();
                    // The log level is refreshed only after a successful download.
                    updateLogLevel();
                    mInProgress = false;
                    return;
                }
            }
            // Offline or failed path: this call falls back to the cached file before notifying
            // delegates.
            notifyOnConfigurationFetched();
            sendProfileIDAnalytics();
            mInProgress = false;
        }
    }

    @Override
    public String[] getVunglePlacments() {

        JSONArray vungleArrayInterstitials = lookForPlacments("interstitial", "interstitialsProviders", "admob");

        JSONArray vungleArrayRewarded = lookForPlacments("rewardedAds", "rvProviders", "admob-rv");

        return Utils.mergeJSONArrayToStringArray(vungleArrayInterstitials, vungleArrayRewarded);
    }

    /**
     * Looks in the fetched dictionary first and falls back to the local config when that key is
     * absent. It returns the first provider matching adType, case-insensitively, whose attributes
     * hold an array under the placement key, and null otherwise. A provider element missing a
     * required field throws inside the loop, is caught, and the search moves on to the next one.
     */
    private JSONArray lookForPlacments(String base, String providers, String adType) {
        Map<String, Object> config = getDictionary(base);
        if (config == null) {
            try {
                // JSONObject.get throws when the key is missing, which the catch below logs,
                // leaving config null.
                Object configObject = mLocalConfig.get(base);
                if (configObject != null && configObject instanceof JSONObject) {
                    JSONObject jsonObject = (JSONObject) configObject;
                    config = Utils.jsonKeyValueToMap(jsonObject);
                }
            } catch (JSONException e) {
                e.printStackTrace();
                Log.e(TAG, "failed to parse local config, exception: " + e.getMessage());
            }
        }

        if (config != null) {
            Object providersObj = config.get(providers);
            if (providersObj != null && providersObj instanceof JSONArray) {
                JSONArray providerList = (JSONArray) providersObj;

                for (int i = 0; i < providerList.length(); i++) {
                    try {
                        Object providerObj = providerList.get(i);
                        if (providerObj != null && providerObj instanceof JSONObject) {
                            JSONObject jsonObject = (JSONObject) providerObj;

                            String providerName = jsonObject.getString("provider");
                            if (providerName != null && providerName.equalsIgnoreCase(adType)) {
                                Object attributes = jsonObject.get("attributes");
                                if (attributes != null && attributes instanceof JSONObject) {
                                    JSONObject jsonAttributes = (JSONObject) attributes;
                                    Object vunglePlacements = jsonAttributes.get("vungle");
                                    if (vunglePlacements != null && vunglePlacements instanceof JSONArray) {
                                        return (JSONArray) vunglePlacements;
                                    }
                                }

                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        }

        return null;
    }

    /**
     * Called from both the timer thread and the loader thread. Without a successful download it
     * first replaces the configuration with the cached file, which may be null.
     */
    private void notifyOnConfigurationFetched() {
        if (!mRemoteLoad) {
            HashMap<String, String> configuration = loadPreviousConfiguration();
            synchronized (mDictionaries) {
                mConfiguration = configuration;
                mDictionaries.clear();
            }
        }
        synchronized (mConfigurationFetcherDelegates) {
            // Only the first call in a cycle notifies delegates, since loadConfiguration sets the
            // flag once per cycle.
            if (mNotifyDelegates) {
                mNotifyDelegates = false;
                for (ConfigurationFetcherDelegate delegate : mConfigurationFetcherDelegates) {
                    Log.d(TAG, "calling delegate " + delegate.getClass().toString());
                    // Success is reported when a download succeeded or any configuration, fetched
                    // or cached, is loaded.
                    delegate.onConfigurationFetched((mRemoteLoad || mConfiguration != null));
                }
                if (mDelegate != null) {
                    mDelegate.onConfigurationLoaded();
                }
                // Cancelling stops the timer from notifying later; when this runs from the timer
                // itself, it just ends the timer thread.
                if (mTimer != null) {
                    mTimer.cancel();
                    mTimer = null;
                }
            }
        }
    }

    private void sendProfileIDAnalytics() {
        JSONObject analyticsParams = new JSONObject();
        // "NA" stands in for an id or name that global data lacks, so both keys are always present
        // in the event.
        String profileID = "NA";
        String profileName = "NA";
        if (ServiceManager.instance() != null && ServiceManager.instance().getGlobalData() != null) {
            profileID = ServiceManager.instance().getGlobalData().getProfileId();
            profileName = ServiceManager.instance().getGlobalData().getProfileName();
        }
        try {
            if (profileID == null) {
                profileID = "NA";
            }
            analyticsParams.put(CONFIG_PROFILE_ID, profileID);

            if (profileName == null) {
                profileName = "NA";
            }
            analyticsParams.put(CONFIG_PROFILE_NAME, profileName);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        if (ServiceManager.instance().getAnalytics() != null) {
            ServiceManager.instance().getAnalytics().logEvent(3L,
                    "Profile Data", analyticsParams, false, true);
        }
    }

    /**
     * Applies global.logLevel when it is parsed as an Integer, for example {"logLevel":3} gives 3.
     * A missing key, a non-integer value or -1 resets the level to 0.
     */
    private void updateLogLevel() {
        int logLevel = -1;
        Map<String, Object> config = getDictionary(CONFIG_GLOBAL);
        if (config != null) {
            Object objConfig = config.get(CONFIG_LOG_LEVEL);
            if (objConfig != null && objConfig instanceof Integer) {
                logLevel = (int) objConfig;
            }
        }

        if (logLevel != -1) {
            ServiceManager.instance().setLogLevel(logLevel);
        } else {
            ServiceManager.instance().setLogLevel(0);
        }
    }


    private boolean checkIfUpdateTo41000() {
        LocalStorage localStorage = new LocalStorage(this.mAppInfo.getActivity());
        String PSDKVersionOfLastRun = localStorage.getString("PSDKVersionOfLastRun");
        boolean retCode = false;
        if (PSDKVersionOfLastRun == null || (PSDKVersionOfLastRun != null && !higherThanOrEqual(PSDKVersionOfLastRun, "4.10.0.0"))) {
            if (higherThanOrEqual("4.20.99.1", "4.10.0.0")) {
                retCode = true;
            }
        }
        localStorage.setString("PSDKVersionOfLastRun", "4.20.99.1");
        return retCode;
    }

    private boolean higherThanOrEqual(String psdkVerA, String psdkVerB) {
        boolean retCode = true;
        if (!psdkVerA.equals(psdkVerB)) {
            String[] psdkVerAarr = psdkVerA.split("\\.");
            String[] psdkVerBarr = psdkVerB.split("\\.");
            for (int i = 0; i < psdkVerAarr.length; i++) {
                String aStr = psdkVerAarr[i];
                String bStr = null;
                if (i < psdkVerBarr.length) {
                    bStr = psdkVerBarr[i];
                }
                if (bStr != null) {
                    int aVal = Integer.valueOf(aStr);
                    int bVal = Integer.valueOf(bStr);
                    if (aVal > bVal) {
                        return retCode;
                    } else if (aVal < bVal) {
                        retCode = false;
                        return retCode;
                    }
                }
            }
            retCode = false;
        }
        return retCode;
    }

}
