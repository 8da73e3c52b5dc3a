package com.privotec.publishingsdk.analytics;

import android.util.Log;

import com.privotec.publishingsdk.core.AppLifeCycleDelegate;
import com.privotec.publishingsdk.core.AppLifeCycleResumeState;
import com.privotec.publishingsdk.core.PublishingSDKAppInfo;
import com.privotec.publishingsdk.core.utils.PublishingSDKFileUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keeps the events that an agent can't send yet, one file per agent in the app's cache, so that
 * they survive a relaunch, and hands them back to the agent when it flushes. It also follows
 * whether the app is in the background.
 */
public class StorageManager extends AppLifeCycleDelegate {
    public static final String TAG = StorageManager.class.getSimpleName();
    private final String mDir;
    private final PublishingSDKFileUtils mFileUtils = new PublishingSDKFileUtils();
    /**
     * Written by lifecycle callbacks and read from other threads.
     */
    private volatile boolean mInBackground;

    public StorageManager(PublishingSDKAppInfo appInfo) {
        // Each agent's file is <cache>/ttpsdk/analytics/<agent name>.json.
        mDir = appInfo.getCacheDir() + "/ttpsdk/analytics/";
        mFileUtils.makeDir(mDir);
    }

    public boolean isInBackground() {
        return mInBackground;
    }

    @Override
    public void onResume(AppLifeCycleResumeState resumeState, Object caller) {
        mInBackground = false;
    }

    @Override
    public void onStop() {
        mInBackground = true;
    }

    /**
     * The whole file is read, extended and rewritten for each event. Two stores at once could lose
     * one, hence the lock.
     */
    public synchronized void storeEvent(String agentName, String type, JSONObject event) {
        JSONArray events = load(agentName);
        try {
            events.put(new JSONObject().put("type", type).put("event", event));
        } catch (JSONException e) {
            Log.e(TAG, "failed to store event " + type + ". Exception - " + e.getMessage());
        }
        mFileUtils.saveStringToFile(mDir + agentName + ".json", events.toString());
    }

    /**
     * Offers the agent each stored event in order; those it accepts leave the store.
     */
    public void flush(AnalyticsAgent agent) {
        synchronized (this) {
            JSONArray events = load(agent.getName());
            JSONArray kept = new JSONArray();
            for (int i = 0; i < events.length(); i++) {
                JSONObject stored = events.optJSONObject(i);
                // agentLogEvent runs under this lock. An entry that isn't an object is neither
                // sent nor kept.
                if (stored != null && !agent.agentLogEvent(stored.optString("type"), stored.optJSONObject("event"))) {
                    kept.put(stored);
                }
            }
            // With nothing refused, the file becomes an empty array.
            mFileUtils.saveStringToFile(mDir + agent.getName() + ".json", kept.toString());
        }
        // Runs outside the lock, after the store is rewritten.
        agent.flushIsDone();
    }

    private JSONArray load(String agentName) {
        String path = mDir + agentName + ".json";
        String text = mFileUtils.isFileExist(path) ? mFileUtils.getStringFromFile(path) : null;
        try {
            // A missing file is an empty store. Unreadable content is lost at the next save.
            return text == null ? new JSONArray() : new JSONArray(text);
        } catch (JSONException e) {
            Log.e(TAG, "stored events of " + agentName + " are unreadable and are dropped.");
            return new JSONArray();
        }
    }
}
