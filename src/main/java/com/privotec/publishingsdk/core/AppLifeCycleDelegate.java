package com.privotec.publishingsdk.core;

/**
 * Receives the app's lifecycle from the AppLifeCycleMgr it is registered with. Every callback is
 * empty by default, so a delegate overrides only those it needs.
 */
public class AppLifeCycleDelegate {

    /**
     * AppLifeCycleMgr passes null as caller.
     */
    public void onResume(AppLifeCycleResumeState resumeState, Object caller) {
    }

    public void onPaused() {
    }

    public void onStop() {
    }

    public void onDestroy() {
    }
}
