package com.privotec.publishingsdk.core;

import android.app.Activity;
import android.content.pm.PackageManager;

/**
 * What the services need to know of the game: its activity, app id (the package name), version
 * and cache folder.
 */
public class PublishingSDKAppInfo {
    private final Activity mActivity;
    private String mAppVer;

    public PublishingSDKAppInfo(Activity activity) {
        mActivity = activity;
        try {
            // versionName can itself be null.
            mAppVer = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // Lookup of the running app's own package; if it fails, the version stays null instead
            // of failing construction.
            mAppVer = null;
        }
    }

    public Activity getActivity() {
        return mActivity;
    }

    public String getAppId() {
        // Read from the activity on every call, not stored.
        return mActivity.getPackageName();
    }

    public String getAppVer() {
        return mAppVer;
    }

    public String getCacheDir() {
        return mActivity.getCacheDir().getAbsolutePath();
    }
}
