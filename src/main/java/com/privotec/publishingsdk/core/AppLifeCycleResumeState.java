package com.privotec.publishingsdk.core;

/**
 * Why the app came to the foreground: a plain resume, a resume after a long time in the
 * background (a new session), or the first resume after the SDK started (a restart of the app).
 */
public enum AppLifeCycleResumeState {
    /**
     * Only this state leaves the session number as it is.
     */
    ALCRS_RESUME,
    ALCRS_NEW_SESSION,
    ALCRS_RESTART_APP,
}
