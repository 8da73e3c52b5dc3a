/*
 * Serves the banners settings to the banner code and refreshes the house-ads files after each
 * configuration fetch, after each language change, and when connectivity returns after a failed
 * download. Each refresh runs on a new thread. downloadHouseAds is synchronized, so these
 * downloads run one at a time. A failed download sets a pending flag, and
 * onConnectivityStateChanged acts on that flag.
 */
package com.privotec.publishingsdk.banners;

import android.util.Log;

import com.privotec.publishingsdk.core.AppLifeCycleDelegate;
import com.privotec.publishingsdk.core.HttpConnector;
import com.privotec.publishingsdk.core.PublishingSDKAppInfo;
import com.privotec.publishingsdk.core.ServiceManager;
import com.privotec.publishingsdk.core.utils.ConfigurationFetcherHelper;
import com.privotec.publishingsdk.core.utils.PublishingSDKFileUtils;
import com.privotec.publishingsdk.services.ConfigurationFetcherDelegate;

import java.util.Map;

import org.json.JSONArray;

/**
 * The "banners" configuration: the remote section over the settings' one. It also keeps the
 * house-ads page in <cache>/ttpsdk/houseAds/: index.html and houseAds.json from the content at
 * "houseAdsUrl", the json chosen by store, language and orientation. A changed json that arrives
 * while the page is there is written as houseAds_new.json, which HouseAdsService swaps in.
 */
public class BannersConfiguration extends AppLifeCycleDelegate implements ConfigurationFetcherDelegate {
    private static final String TAG = BannersConfiguration.class.getSimpleName();
    private final ConfigurationFetcherHelper mConfig;
    private final PublishingSDKFileUtils mFileUtils = new PublishingSDKFileUtils();
    private final String mHouseAdsDir;
    private final String mStore;
    private final String mOrientation;
    private final BannersConfigurationDelegate mDelegate;
    /**
     * volatile, because setLanguage can change the language while a download thread is reading it
     * to build the query.
     */
    private volatile String mLanguage;
    /**
     * Written by the download thread and read by onConnectivityStateChanged. It is true after a
     * failed download and false after a successful one.
     */
    private volatile boolean mHouseAdsPending;

    public BannersConfiguration(Map<String, Object> initPublishingSDKSettings, PublishingSDKAppInfo appInfo, String store, String language, String orientation, BannersConfigurationDelegate delegate) {
        mConfig = new ConfigurationFetcherHelper(initPublishingSDKSettings, "banners");
        mHouseAdsDir = appInfo.getCacheDir() + "/ttpsdk/houseAds/";
        mStore = store;
        mLanguage = language;
        mOrientation = orientation;
        mDelegate = delegate;
        // Registering in the constructor means each fetch refreshes the house ads and then
        // notifies the delegate.
        ServiceManager.instance().getConfigurationFetcher().addConfigurationFetcherDelegate(this);
    }

    public boolean getBool(String key, boolean defaultValue) {
        return mConfig.getBool(key, defaultValue);
    }

    public int getInt(String key, int defaultValue) {
        return mConfig.getInt(key, defaultValue);
    }

    public float getFloat(String key, float defaultValue) {
        return mConfig.getFloat(key, defaultValue);
    }

    /**
     * An array or object comes as its JSON text.
     */
    public String getString(String key) {
        return mConfig.getString(key);
    }

    public JSONArray getJSONArray(String key) {
        return mConfig.getJSONArray(key);
    }

    public void setLanguage(String language) {
        mLanguage = language;
        // Downloads again so that houseAds.json matches the new language.
        downloadHouseAdsInBackground();
    }

    /**
     * A house-ads download missed offline is tried again once the device is online.
     */
    public void onConnectivityStateChanged(boolean connected) {
        if (connected && mHouseAdsPending) {
            downloadHouseAdsInBackground();
        }
    }

    @Override
    public void onConfigurationFetched(boolean succeed) {
        // The download only starts a thread, so the delegate is notified at once, usually before
        // the house-ads files are written.
        downloadHouseAdsInBackground();
        mDelegate.onConfigurationUpdate();
    }

    @Override
    public void onConnectivityChanged() {
    }

    private void downloadHouseAdsInBackground() {
        final String url = mConfig.getString("houseAdsUrl");
        // Without a houseAdsUrl nothing is fetched and the pending flag keeps its last value.
        if (url == null || url.isEmpty()) {
            return;
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Runs off the caller's thread, because both downloads block.
                mHouseAdsPending = !downloadHouseAds(url);
            }
        }).start();
    }

    private synchronized boolean downloadHouseAds(String url) {
        HttpConnector connector = new HttpConnector();
        // For example, store google, language en and orientation landscape request
        // <url>/houseAds.json?store=google&language=en&orientation=landscape.
        String json = connector.startDownload(url + "/houseAds.json?store=" + mStore + "&language=" + mLanguage + "&orientation=" + mOrientation);
        String page = connector.startDownload(url + "/index.html");
        // If either download fails, nothing is written, so the json and the page on disk stay from
        // the same earlier download.
        if (json == null || page == null) {
            Log.e(TAG, "failed to download the house ads from " + url);
            return false;
        }
        mFileUtils.makeDir(mHouseAdsDir);
        // pageExists is checked before index.html is written below. So on the first download the
        // json goes straight to houseAds.json, and on later downloads it goes to
        // houseAds_new.json.
        boolean pageExists = mFileUtils.isFileExist(mHouseAdsDir + "index.html");
        String current = mFileUtils.isFileExist(mHouseAdsDir + "houseAds.json") ? mFileUtils.getStringFromFile(mHouseAdsDir + "houseAds.json") : null;
        // The json is compared only with houseAds.json, not with any houseAds_new.json, so an
        // identical json writes nothing. A different one replaces whatever was already in
        // houseAds_new.json.
        if (!json.equals(current)) {
            mFileUtils.saveStringToFile(mHouseAdsDir + (pageExists ? "houseAds_new.json" : "houseAds.json"), json);
        }
        // The page is rewritten on every successful download, changed or not.
        mFileUtils.saveStringToFile(mHouseAdsDir + "index.html", page);
        return true;
    }
}
