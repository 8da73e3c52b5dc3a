/*
 * Reads and writes strings and longs under string keys in one private preferences file that every
 * LocalStorage shares. Writes use apply, which updates memory at once and writes to disk in the
 * background.
 */
package com.privotec.publishingsdk.core.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Values the SDK keeps across launches, in the app's shared preferences.
 */
public class LocalStorage {
    private static final String PREFERENCES_NAME = "PublishingSDK";
    private final SharedPreferences mPreferences;

    public LocalStorage(Context context) {
        mPreferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    public String getString(String key) {
        // Returns null for a key that was never set.
        return mPreferences.getString(key, null);
    }

    public void setString(String key, String value) {
        mPreferences.edit().putString(key, value).apply();
    }

    public long getLong(String key, long defaultValue) {
        return mPreferences.getLong(key, defaultValue);
    }

    public void setLong(String key, long value) {
        mPreferences.edit().putLong(key, value).apply();
    }
}
