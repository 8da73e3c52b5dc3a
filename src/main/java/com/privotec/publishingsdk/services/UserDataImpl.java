/*
 * Holds the bundle ids listed under "installedApps" and the "userId" value from the "userData"
 * configuration section. It loads them at construction and reloads them on every configuration
 * fetch. Reads and reloads lock the same instance, so isLocalApp and getUserId never see a
 * half-built list.
 */
package com.privotec.publishingsdk.services;

import android.util.Log;

import com.privotec.publishingsdk.core.ServiceManager;
import com.privotec.publishingsdk.core.utils.ConfigurationFetcherHelper;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UserDataImpl implements UserData, ConfigurationFetcherDelegate {
    protected ArrayList<String> installedApplications = new ArrayList<>();
    protected String userId;
    /**
     * Built over an empty JSONObject, so the values it returns depend on how the helper resolves
     * the "userData" section.
     */
    protected final ConfigurationFetcherHelper mConfig = new ConfigurationFetcherHelper(new JSONObject(), "userData");

    public UserDataImpl() {
        configure();
        ServiceManager.instance().getConfigurationFetcher().addConfigurationFetcherDelegate(this);
    }

    @Override
    public boolean isLocalApp(final String bundle) {
        synchronized (this) {
            // Exact, case-sensitive match through equals.
            boolean retCode = installedApplications.contains(bundle);
            Log.v("isLocalApp", "isLocalApp, bundle is:" + bundle + " is local: " + (retCode ? "yes" : "no"));
            return retCode;
        }
    }

    @Override
    public String getUserId() {
        synchronized (this) {
            return userId;
        }
    }

    private void configure() {
        synchronized (this) {
            JSONArray json = mConfig.getJSONArray("installedApps");
            if (json != null) {
                Log.v("isLocalApp", "configure, json is:" + json.toString());
            } else {
                Log.v("isLocalApp", "configure, json is: null");
            }
            // A fresh list on each reload, so bundles dropped from the configuration stop counting
            // as local. An entry whose read throws is skipped, and the rest are still added.
            installedApplications = new ArrayList<>();
            if (json != null) {
                for (int i = 0; i < json.length(); i++) {
                    try {
                        installedApplications.add(json.getString(i));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
            userId = mConfig.getString("userId");
        }
    }

    @Override
    public void onConfigurationFetched(boolean succeed) {
        configure();
    }

    @Override
    public void onConnectivityChanged() {

    }
}
