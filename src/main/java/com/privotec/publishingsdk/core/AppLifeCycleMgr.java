package com.privotec.publishingsdk.core;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.os.SystemClock;

import com.privotec.publishingsdk.core.utils.LocalStorage;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Follows the game's activity, the one it is created with, and tells each registered delegate;
 * the app's other activities are passed over. The first resume after the SDK starts is a restart
 * of the app, a resume after more than NEW_SESSION_AFTER_MS in the background is a new session,
 * and any other resume is a plain one. Restarts and new sessions count up the session number,
 * which is kept across launches.
 */
public class AppLifeCycleMgr implements Application.ActivityLifecycleCallbacks {
    private static final String SESSION_NUMBER_KEY = "PSDKSessionNumber";
    /**
     * 30 minutes, which is 1,800,000 ms.
     */
    private static final long NEW_SESSION_AFTER_MS = 30 * 60 * 1000;

    /**
     * A copy-on-write list lets a delegate register during a dispatch. The new delegate is not
     * called in that round.
     */
    private final List<AppLifeCycleDelegate> mDelegates = new CopyOnWriteArrayList<>();
    private final Activity mActivity;
    private final LocalStorage mLocalStorage;
    private long mSessionNumber;
    private boolean mStarted;
    private long mPausedAt;

    public AppLifeCycleMgr(Activity activity) {
        mActivity = activity;
        mLocalStorage = new LocalStorage(activity);
        // 0 on the first launch, so the first restart makes it 1.
        mSessionNumber = mLocalStorage.getLong(SESSION_NUMBER_KEY, 0);
        // Callbacks come for every activity of the app; each handler passes over all but
        // mActivity.
        activity.getApplication().registerActivityLifecycleCallbacks(this);
    }

    public void register(AppLifeCycleDelegate delegate) {
        mDelegates.add(delegate);
    }

    public long getSessionNumber() {
        return mSessionNumber;
    }

    @Override
    public void onActivityResumed(Activity activity) {
        if (activity != mActivity) {
            return;
        }
        AppLifeCycleResumeState resumeState = AppLifeCycleResumeState.ALCRS_RESUME;
        if (!mStarted) {
            mStarted = true;
            resumeState = AppLifeCycleResumeState.ALCRS_RESTART_APP;
        } else if (mPausedAt > 0 && SystemClock.elapsedRealtime() - mPausedAt > NEW_SESSION_AFTER_MS) {
            resumeState = AppLifeCycleResumeState.ALCRS_NEW_SESSION;
        }
        // Reset so that a resume without a pause before it is a plain one.
        mPausedAt = 0;
        if (resumeState != AppLifeCycleResumeState.ALCRS_RESUME) {
            mSessionNumber++;
            // Saved at once, so the number survives the process being killed.
            mLocalStorage.setLong(SESSION_NUMBER_KEY, mSessionNumber);
        }
        for (AppLifeCycleDelegate delegate : mDelegates) {
            delegate.onResume(resumeState, null);
        }
    }

    @Override
    public void onActivityPaused(Activity activity) {
        if (activity != mActivity) {
            return;
        }
        // The new-session time runs from the pause, not from the stop.
        mPausedAt = SystemClock.elapsedRealtime();
        for (AppLifeCycleDelegate delegate : mDelegates) {
            delegate.onPaused();
        }
    }

    @Override
    public void onActivityStopped(Activity activity) {
        if (activity != mActivity) {
            return;
        }
        for (AppLifeCycleDelegate delegate : mDelegates) {
            delegate.onStop();
        }
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        if (activity != mActivity) {
            return;
        }
        for (AppLifeCycleDelegate delegate : mDelegates) {
            delegate.onDestroy();
        }
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityStarted(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }
}
