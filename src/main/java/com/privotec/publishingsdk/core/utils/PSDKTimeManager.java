/*
 * Tracks foreground time as the app lifecycle calls onResume and onPaused. Each resume stamps a
 * start time, and each pause adds the elapsed interval to both the session total and the stored
 * total. Readers also add the interval still running, so the values stay current while the app is
 * in the foreground.
 */
package com.privotec.publishingsdk.core.utils;

import android.content.Context;
import android.os.SystemClock;

import com.privotec.publishingsdk.core.AppLifeCycleDelegate;
import com.privotec.publishingsdk.core.AppLifeCycleResumeState;

/**
 * Time in the foreground, in ms: in this session, and in all sessions since the game was
 * installed (kept across launches).
 */
public class PSDKTimeManager extends AppLifeCycleDelegate {
    private static final String TOTAL_GAME_TIME_KEY = "PSDKTotalGameTime";

    private final LocalStorage mLocalStorage;
    private long mSessionTime;
    private long mResumedAt;

    public PSDKTimeManager(Context context) {
        mLocalStorage = new LocalStorage(context);
    }

    @Override
    public synchronized void onResume(AppLifeCycleResumeState resumeState, Object caller) {
        // Any resume state other than ALCRS_RESUME starts the session count again from zero.
        if (resumeState != AppLifeCycleResumeState.ALCRS_RESUME) {
            mSessionTime = 0;
        }
        mResumedAt = SystemClock.elapsedRealtime();
    }

    @Override
    public synchronized void onPaused() {
        // Zero means the app is not in the foreground, so a second pause in a row adds nothing.
        if (mResumedAt > 0) {
            long foreground = SystemClock.elapsedRealtime() - mResumedAt;
            mSessionTime += foreground;
            mLocalStorage.setLong(TOTAL_GAME_TIME_KEY, mLocalStorage.getLong(TOTAL_GAME_TIME_KEY, 0) + foreground);
            mResumedAt = 0;
        }
    }

    private long running() {
        // Example: resumed at 10000 ms and read at 12500 ms, this adds 2500 to the stored totals.
        return mResumedAt > 0 ? SystemClock.elapsedRealtime() - mResumedAt : 0;
    }

    public synchronized long getTotalSessionTime() {
        return mSessionTime + running();
    }

    public synchronized long getTotalGameTime() {
        return mLocalStorage.getLong(TOTAL_GAME_TIME_KEY, 0) + running();
    }
}
