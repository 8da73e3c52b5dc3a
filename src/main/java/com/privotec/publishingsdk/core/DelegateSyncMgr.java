/*
 * Hands LocationMgrImpl's callbacks to the game's location delegate. Each public callback wraps
 * its delegate call in a Runnable and passes it to call(), which runs it at once or queues it
 * while the app is stopped. onStop sets the background flag; onResume clears it and replays the
 * queue in arrival order. The flag and the queue are guarded by this object's monitor, but the
 * delegate itself is always invoked outside it.
 */
package com.privotec.publishingsdk.core;

import com.privotec.publishingsdk.services.LocationMgrDelegate;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Hands LocationMgrImpl's callbacks to the game's location delegate. A call made while the app is
 * in the background waits and is delivered, in order, when the app resumes; removeMethodCall
 * drops a waiting one.
 */
public class DelegateSyncMgr extends AppLifeCycleDelegate {
    /**
     * Every queued call is tagged with this name, so removeMethodCall matches only when it is
     * passed "LocationMgrDelegate".
     */
    private static final String LOCATION_MGR_DELEGATE = "LocationMgrDelegate";

    /**
     * The name, method and param fields are the match key for removeMethodCall, and call holds the
     * delegate invocation itself.
     */
    private static class MethodCall {
        final String delegateName;
        final String methodName;
        final String param;
        final Runnable call;

        MethodCall(String delegateName, String methodName, String param, Runnable call) {
            this.delegateName = delegateName;
            this.methodName = methodName;
            this.param = param;
            this.call = call;
        }
    }

    private final LocationMgrDelegate mLocationMgrDelegate;
    private final List<MethodCall> mWaiting = new ArrayList<>();
    /**
     * Starts false, so callbacks run at once until the first onStop.
     */
    private boolean mInBackground;

    public DelegateSyncMgr(AppLifeCycleMgr appLifeCycleMgr, LocationMgrDelegate locationMgrDelegate) {
        mLocationMgrDelegate = locationMgrDelegate;
        appLifeCycleMgr.register(this);
    }

    public void onLocationLoaded(final String location, final long attributes) {
        // The location is stored as the call's param, so a waiting call can be removed per
        // location.
        call("onLocationLoaded", location, new Runnable() {
            @Override
            public void run() {
                mLocationMgrDelegate.onLocationLoaded(location, attributes);
            }
        });
    }

    public void onLocationFailed(final String location, final PublishingSDKErrors error) {
        call("onLocationFailed", location, new Runnable() {
            @Override
            public void run() {
                mLocationMgrDelegate.onLocationFailed(location, error);
            }
        });
    }

    public void onShown(final String location, final long attributes) {
        call("onShown", location, new Runnable() {
            @Override
            public void run() {
                mLocationMgrDelegate.onShown(location, attributes);
            }
        });
    }

    public void onShowFailed(final String location, final long attributes) {
        call("onShowFailed", location, new Runnable() {
            @Override
            public void run() {
                mLocationMgrDelegate.onShowFailed(location, attributes);
            }
        });
    }

    public void onClosed(final String location, final long attributes) {
        call("onClosed", location, new Runnable() {
            @Override
            public void run() {
                mLocationMgrDelegate.onClosed(location, attributes);
            }
        });
    }

    /**
     * Removes every waiting call whose delegate name, method and param all match. A null param
     * matches only calls stored with a null param. For example, ("LocationMgrDelegate", "onShown",
     * "menu") drops a queued onShown for "menu" but keeps an onClosed for "menu".
     */
    public synchronized void removeMethodCall(String delegateName, String methodName, String param) {
        Iterator<MethodCall> waiting = mWaiting.iterator();
        while (waiting.hasNext()) {
            MethodCall methodCall = waiting.next();
            if (methodCall.delegateName.equals(delegateName) && methodCall.methodName.equals(methodName)
                    && (param == null ? methodCall.param == null : param.equals(methodCall.param))) {
                waiting.remove();
            }
        }
    }

    /**
     * The flag is read and the call queued under the lock, but a direct call runs after the lock
     * is released, so the delegate never runs while holding this monitor.
     */
    private void call(String methodName, String param, Runnable call) {
        synchronized (this) {
            if (mInBackground) {
                mWaiting.add(new MethodCall(LOCATION_MGR_DELEGATE, methodName, param, call));
                return;
            }
        }
        // Runs on the caller's thread.
        call.run();
    }

    @Override
    public void onStop() {
        synchronized (this) {
            mInBackground = true;
        }
    }

    @Override
    public void onResume(AppLifeCycleResumeState resumeState, Object caller) {
        // The queue is copied and cleared under the lock and replayed outside it. A callback that
        // arrives during the replay finds the flag already false and runs directly, possibly
        // before queued calls not yet replayed.
        List<MethodCall> waiting;
        synchronized (this) {
            mInBackground = false;
            waiting = new ArrayList<>(mWaiting);
            mWaiting.clear();
        }
        for (MethodCall methodCall : waiting) {
            methodCall.call.run();
        }
    }
}
