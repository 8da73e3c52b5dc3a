package com.privotec.publishingsdk.analytics;

import android.os.SystemClock;

import com.privotec.publishingsdk.core.AppLifeCycleDelegate;
import com.privotec.publishingsdk.core.AppLifeCycleMgr;
import com.privotec.publishingsdk.core.PublishingSDKAppInfo;
import com.privotec.publishingsdk.core.ServiceManager;
import com.privotec.publishingsdk.core.utils.ConfigurationFetcherHelper;
import com.privotec.publishingsdk.core.utils.PSDKTimeManager;
import com.privotec.publishingsdk.services.AnalyticsDelegate;
import com.privotec.publishingsdk.services.ConfigurationFetcherDelegate;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One analytics service. It reads the settings and the remote configuration, where the agent's
 * own section (getServiceParamKey()) enables it and hands it its key. Until the agent is ready
 * to send, its events go to the StorageManager; endStoredMode() sends them.
 */
public abstract class AnalyticsAgent extends AppLifeCycleDelegate implements ConfigurationFetcherDelegate {
    protected PublishingSDKAppInfo mAppInfo;
    protected ConfigurationFetcherHelper mConfig;
    protected StorageManager mStorageManager;
    protected AppLifeCycleMgr mAppLifeCycleMgr;
    protected AnalyticsDelegate mDelegate;
    protected String mKey;
    protected String mPreviousKey;
    /**
     * Enabled until the first fetch says otherwise, so events logged before it are kept.
     */
    protected boolean mEnabled = true;
    protected boolean mForceFlush;
    /**
     * Every event is stored until endStoredMode ends this mode.
     */
    protected boolean mStoreEventsMode = true;
    /**
     * Start times by event name. A second start of the same name replaces the first one.
     */
    private final Map<String, Long> mTimedEventStarts = new HashMap<>();

    protected AnalyticsAgent() {
    }

    public AnalyticsAgent(PublishingSDKAppInfo appInfo, Map<String, Object> configData, StorageManager storageManager, AppLifeCycleMgr appLifeCycleMgr, AnalyticsDelegate delegate) {
        mAppInfo = appInfo;
        // Covers the whole configuration. The agent's own section is taken from it on each fetch.
        mConfig = new ConfigurationFetcherHelper(configData, ConfigurationFetcherHelper.TOP_LEVEL);
        mStorageManager = storageManager;
        mAppLifeCycleMgr = appLifeCycleMgr;
        mDelegate = delegate;
        appLifeCycleMgr.register(this);
        ServiceManager.instance().getConfigurationFetcher().addConfigurationFetcherDelegate(this);
    }

    /**
     * The agent's section disables it with "enabled": false, and brings its key; without the
     * section the agent is disabled, and without a key it keeps storing.
     */
    @Override
    public void onConfigurationFetched(boolean succeed) {
        ConfigurationFetcherHelper agentConfig = mConfig.getHelper(getServiceParamKey());
        // Inside the section, "enabled" defaults to true.
        mEnabled = agentConfig != null && agentConfig.getBool("enabled", true);
        if (!mEnabled) {
            onAgentDisabled();
            return;
        }
        String key = agentConfig.getString("key");
        // A section without "key" leaves the key and the store mode as they were. mPreviousKey
        // keeps the key being replaced, even when the new one is the same.
        if (key != null) {
            mPreviousKey = mKey;
            mKey = key;
            agentConfigure(succeed);
        }
    }

    @Override
    public void onConnectivityChanged() {
    }

    /**
     * A timed event is logged at its start; endTimedEvent logs it again with its duration.
     */
    public void logEvent(String eventName, JSONObject params, boolean timeEvent, boolean internal) {
        // A disabled agent drops the event: it is neither sent nor stored.
        if (!mEnabled) {
            return;
        }
        if (timeEvent) {
            synchronized (mTimedEventStarts) {
                mTimedEventStarts.put(eventName, SystemClock.elapsedRealtime());
            }
        }
        // Validation sees the caller's params, before agentModifyParams changes them.
        agentValidateParams(eventName, params);
        JSONObject event = agentModifyParams(eventName, params);
        // Shares its lock with endStoredMode. An event is either stored before the flush reads the
        // store, or sent after store mode ends, so none is left behind.
        synchronized (this) {
            if (mStoreEventsMode || !agentLogEvent(eventName, event)) {
                mStorageManager.storeEvent(getName(), eventName, event);
            }
        }
    }

    /**
     * Logs the event with "eventDuration", the seconds since its timed start, where there was one.
     */
    public void endTimedEvent(String eventName, JSONObject params) {
        Long start;
        synchronized (mTimedEventStarts) {
            // Removing the start means a second end of the same name logs without a duration.
            start = mTimedEventStarts.remove(eventName);
        }
        try {
            // Works on a copy made from the JSON text, so the caller's object keeps no
            // "eventDuration".
            JSONObject ended = params == null ? new JSONObject() : new JSONObject(params.toString());
            if (start != null) {
                // Whole seconds by integer division: 2500 ms gives 2.
                ended.put("eventDuration", (SystemClock.elapsedRealtime() - start) / 1000);
            }
            // timeEvent is false, so ending an event does not start it again.
            logEvent(eventName, ended, false, false);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Leaves store mode and sends the stored events.
     */
    protected void endStoredMode() {
        synchronized (this) {
            mStoreEventsMode = false;
            mStorageManager.flush(this);
        }
    }

    /**
     * The defaults below suit an agent without these features: no engagement, no user ID, and
     * extras, attribution and forgetting are ignored.
     */
    public boolean requestEngagement(String decisionPoint, JSONObject parameters) {
        return false;
    }

    public String getCustomerUserId() {
        return null;
    }

    public void addExtras(JSONObject extras) {
    }

    public void removeExtras(String[] keys) {
    }

    public void reportAttributionEvent(Map<String, String> attributionData) {
    }

    public void forgetUser() {
    }

    public abstract String getName();

    protected abstract String getServiceParamKey();

    /**
     * Takes up the fetched configuration; succeed is false when none, fetched or cached, is there.
     */
    protected abstract boolean agentConfigure(boolean serviceSucceeded);

    protected abstract JSONObject agentModifyParams(String eventName, JSONObject params);

    /**
     * False when the agent can't take the event now: the caller stores it.
     */
    protected abstract boolean agentLogEvent(String eventName, JSONObject params);

    protected abstract void agentValidateParams(String eventName, JSONObject params);

    /**
     * Called after a flush has handed the agent its stored events.
     */
    protected abstract void flushIsDone();

    protected abstract PSDKTimeManager getPsdkTimeManager();

    protected abstract void onAgentDisabled();
}
