/*
 * Downloads run one at a time on a single background thread, started by each configuration fetch
 * and each return of the network. Each run builds a fresh unit list sorted by priority, publishes
 * it in one assignment and reports every known location as loaded or failed. Each readiness check
 * works out again which units are selected. show() writes adUnits.json on the caller's thread and
 * opens the WebView on the UI thread. Links and the Back key come back through
 * webViewParseResponse and webViewClose, which removes the view and reports onClosed.
 */
package com.privotec.publishingsdk.monetization.promotionpage;

import android.annotation.SuppressLint;
import android.net.Uri;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.privotec.publishingsdk.core.AppLauncher;
import com.privotec.publishingsdk.core.HttpConnector;
import com.privotec.publishingsdk.core.PublishingSDKAppInfo;
import com.privotec.publishingsdk.core.PublishingSDKErrors;
import com.privotec.publishingsdk.core.utils.ConfigurationFetcherHelper;
import com.privotec.publishingsdk.core.utils.LocationInternalDelegate;
import com.privotec.publishingsdk.core.utils.PSDKEnums;
import com.privotec.publishingsdk.core.utils.PublishingSDKFileUtils;
import com.privotec.publishingsdk.core.ServiceManager;
import com.privotec.publishingsdk.monetization.Source;
import com.privotec.publishingsdk.services.ConfigurationFetcherDelegate;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The source "promotionPage": a page over the game that promotes other apps. The "promotionPage"
 * configuration names the page ("pageUrl") and its "adUnits", whose creative sets are downloaded
 * into <cache>/ttpsdk/promoPage/adUnits/<id>/. A location is ready when the page and a unit that
 * should show, with its selected creative on disk, are there. The page finds the selected units
 * in adUnits.json beside it, and answers with privotec: links: "view=1" counts an impression of
 * "adUnitId", "close=1" closes the page, and any other link is a tap on "adUnitId". The Back key
 * closes the page too.
 */
public class PromotionPageImpl extends Source implements LocationInternalDelegate, ConfigurationFetcherDelegate {
    private static final String TAG = PromotionPageImpl.class.getSimpleName();
    private final PublishingSDKAppInfo mAppInfo;
    private final ConfigurationFetcherHelper mConfig;
    /**
     * The store passed to AppLauncher when a unit is tapped.
     */
    private final String mStore;
    private final LocationInternalDelegate mDelegate;
    /**
     * Ends with a slash, so file names are appended directly, such as mPageDir + "index.html".
     */
    private final String mPageDir;
    private final PublishingSDKFileUtils mFileUtils = new PublishingSDKFileUtils();
    /**
     * With one thread, downloads run in submit order and never overlap while writing the page and
     * creatives.
     */
    private final ExecutorService mDownloads = Executors.newSingleThreadExecutor();
    /**
     * Replaced as a whole by download() and not changed after assignment, so readers on other
     * threads see a complete list.
     */
    private volatile List<AdUnit> mAdUnits = new ArrayList<>();
    /**
     * Guarded by this object's monitor: setLocations and clearLocations change it, and locations()
     * hands out copies.
     */
    private Set<String> mLocations = new HashSet<>();
    /**
     * Non-null while a page is open. It is created in openPage and cleared in webViewClose, both
     * on the UI thread.
     */
    private WebView mWebView;
    /**
     * Set by the Back handler and reset each time a page opens.
     */
    private boolean mClosedByBackButton;
    /**
     * The location of the latest show, used for the onShown, onClicked and onClosed reports.
     */
    private String mShownLocation;

    public PromotionPageImpl(PublishingSDKAppInfo appInfo, Map<String, Object> settings, String store, LocationInternalDelegate delegate) {
        super(appInfo);
        mAppInfo = appInfo;
        // Reads its settings from the "promotionPage" section.
        mConfig = new ConfigurationFetcherHelper(settings, "promotionPage");
        mStore = store;
        mDelegate = delegate;
        mPageDir = appInfo.getCacheDir() + "/ttpsdk/promoPage/";
        // Registering here makes every configuration fetch start a download.
        ServiceManager.instance().getConfigurationFetcher().addConfigurationFetcherDelegate(this);
    }

    @Override
    public void onConfigurationFetched(boolean succeed) {
        // Runs whether or not the fetch succeeded.
        download();
    }

    @Override
    public void onConnectivityChanged() {
    }

    @Override
    public void connectionRestored() {
        // Each return of the network runs the whole download again.
        download();
    }

    /**
     * Reads the ad units and downloads the page and their creatives, then tells each location
     * whether it is ready.
     */
    private void download() {
        mDownloads.submit(new Runnable() {
            @Override
            public void run() {
                String pageUrl = mConfig.getString("pageUrl");
                // Without pageUrl, any index.html already on disk is kept.
                if (pageUrl != null) {
                    mFileUtils.makeDir(mPageDir);
                    String page = new HttpConnector().startDownload(pageUrl);
                    // A failed page download leaves the previous index.html in place.
                    if (page != null) {
                        mFileUtils.saveStringToFile(mPageDir + "index.html", page);
                    }
                }
                List<AdUnit> adUnits = new ArrayList<>();
                JSONArray adUnitsJson = mConfig.getJSONArray("adUnits");
                for (int i = 0; adUnitsJson != null && i < adUnitsJson.length(); i++) {
                    AdUnit adUnit = new AdUnit(mAppInfo);
                    JSONObject json = adUnitsJson.optJSONObject(i);
                    // Entries that are not objects, or that fromJson rejects, are dropped.
                    if (json != null && adUnit.fromJson(json)) {
                        adUnits.add(adUnit);
                        // Only units that should show download creatives. A failed download is
                        // only logged, and the unit stays in the list.
                        if (adUnit.shouldShow() && adUnit.startDownload(null) == PSDKEnums.DownloadStatus.FAILED) {
                            Log.e(TAG, "no creative set of ad unit " + adUnit.getAdUnitId() + " could be downloaded");
                        }
                    }
                }
                // Ascending priority puts lower numbers first. Collections.sort is stable, so
                // equal priorities keep their configuration order.
                Collections.sort(adUnits, new Comparator<AdUnit>() {
                    @Override
                    public int compare(AdUnit first, AdUnit second) {
                        return Integer.compare(first.getPriority(), second.getPriority());
                    }
                });
                // Published only after sorting, so readers never see a half-built list.
                mAdUnits = adUnits;
                // Iterates a copy, so setLocations can run on another thread meanwhile. Locations
                // that are not ready are reported with PSDK_CORE_BASE_ERROR.
                for (String location : locations()) {
                    if (isLocationReady(location)) {
                        mDelegate.onLocationLoaded(location, PromotionPageImpl.this);
                    } else {
                        mDelegate.onLocationFailed(location, PublishingSDKErrors.PSDK_CORE_BASE_ERROR, PromotionPageImpl.this);
                    }
                }
            }
        });
    }

    private synchronized Set<String> locations() {
        // A copy taken under the lock, safe to iterate without holding it.
        return new HashSet<>(mLocations);
    }

    /**
     * The units to show now, marked selected.
     */
    private List<AdUnit> selectedAdUnits() {
        List<AdUnit> selected = new ArrayList<>();
        for (AdUnit adUnit : mAdUnits) {
            // Installed status is refreshed before shouldShow is asked.
            adUnit.updateInstalledStatus();
            // The selected flag is rewritten on every call, so it always reflects the latest
            // check.
            adUnit.setSelected(adUnit.shouldShow() && adUnit.verifyOnDisk());
            if (adUnit.getSelected()) {
                selected.add(adUnit);
            }
        }
        return selected;
    }

    @Override
    public boolean isLocationReady(String location) {
        // The public check recomputes the selection each time.
        return isLocationReady(location, selectedAdUnits());
    }

    private boolean isLocationReady(String location, List<AdUnit> selected) {
        // All four must hold: the source is enabled, the location is configured, the page is on
        // disk and at least one unit is selected.
        return mEnabled && locations().contains(location) && mFileUtils.isFileExist(mPageDir + "index.html") && !selected.isEmpty();
    }

    @Override
    public boolean isVideo(String location) {
        // True if any selected unit is a video.
        for (AdUnit adUnit : selectedAdUnits()) {
            if (adUnit.isVideo()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Opens the page over the game, with the selected units in adUnits.json beside it.
     */
    @Override
    public boolean show(final String location) {
        List<AdUnit> selected = selectedAdUnits();
        // A second show is refused while a page is already open.
        if (!isLocationReady(location, selected) || mWebView != null) {
            return false;
        }
        try {
            JSONArray adUnits = new JSONArray();
            for (AdUnit adUnit : selected) {
                adUnits.put(adUnit.toJson());
            }
            // The file holds the location and the selected units, for example
            // {"location":"levelEnd","adUnits":[...]}.
            mFileUtils.saveStringToFile(mPageDir + "adUnits.json", new JSONObject().put("location", location).put("adUnits", adUnits).toString());
        } catch (JSONException e) {
            Log.e(TAG, "failed to write the ad units of the page: " + e.getMessage());
            return false;
        }
        // Set before posting, so openPage and later callbacks use this location.
        mShownLocation = location;
        mAppInfo.getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                openPage();
            }
        });
        // True means the page was requested. It opens later on the UI thread, and openPage reports
        // onShown.
        return true;
    }

    @SuppressLint("SetJavaScriptEnabled")
    private void openPage() {
        mWebView = new WebView(mAppInfo.getActivity());
        mClosedByBackButton = false;
        mWebView.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View view, int keyCode, KeyEvent event) {
                // Only the key-up of Back is handled and consumed. Other keys, and the key-down of
                // Back, pass through.
                if (keyCode != KeyEvent.KEYCODE_BACK || event.getAction() != KeyEvent.ACTION_UP) {
                    return false;
                }
                mClosedByBackButton = true;
                webViewClose();
                return true;
            }
        });
        mWebView.getSettings().setJavaScriptEnabled(true);
        // Lets the page read adUnits.json beside it through its file URL.
        mWebView.getSettings().setAllowFileAccessFromFileURLs(true);
        mWebView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Other URLs load normally inside the WebView.
                if (!url.startsWith("privotec:")) {
                    return false;
                }
                webViewParseResponse(url);
                return true;
            }
        });
        ViewGroup layout = mAppInfo.getActivity().findViewById(android.R.id.content);
        layout.addView(mWebView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // The location also goes in the query, encoded, so "level end" becomes "level%20end".
        mWebView.loadUrl("file://" + mPageDir + "index.html?location=" + Uri.encode(mShownLocation));
        // Focus is needed for the key listener to receive Back.
        mWebView.requestFocus();
        mDelegate.onShown(mShownLocation, this);
    }

    /**
     * Handles a privotec: link of the page.
     */
    public void webViewParseResponse(String response) {
        Uri uri = Uri.parse(response);
        // close is checked first, so a link with close=1 only closes the page, whatever else it
        // carries.
        if ("1".equals(uri.getQueryParameter("close"))) {
            webViewClose();
            return;
        }
        AdUnit adUnit = null;
        // The loop doesn't break, so the last unit with a matching id wins. A link without
        // adUnitId matches no unit.
        for (AdUnit unit : mAdUnits) {
            if (unit.getAdUnitId().equals(uri.getQueryParameter("adUnitId"))) {
                adUnit = unit;
            }
        }
        if (adUnit == null) {
            Log.e(TAG, "the page named no known ad unit: " + response);
        } else if ("1".equals(uri.getQueryParameter("view"))) {
            adUnit.incrementTotalImpressions();
        } else {
            adUnit.incrementTotalClicks();
            // A tap opens the unit's app through AppLauncher with its bundle id and URL, then
            // reports a click at the shown location.
            new AppLauncher().OpenAppImpl(mStore, adUnit.mBundleId, adUnit.mUrl, mAppInfo.getActivity());
            mDelegate.onClicked(mShownLocation, this);
        }
    }

    /**
     * Closes the page and reports the location closed.
     */
    public void webViewClose() {
        // Posted to the UI thread because the view may only be touched there, whichever thread
        // calls close().
        mAppInfo.getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The null check makes a repeated close do nothing, so onClosed is reported once
                // per page.
                if (mWebView != null) {
                    ((ViewGroup) mWebView.getParent()).removeView(mWebView);
                    mWebView.destroy();
                    mWebView = null;
                    mDelegate.onClosed(mShownLocation, PromotionPageImpl.this);
                }
            }
        });
    }

    @Override
    public boolean close() {
        // Reflects whether a page was open at the time of the call; the removal itself happens
        // later on the UI thread.
        boolean open = mWebView != null;
        webViewClose();
        return open;
    }

    @Override
    public boolean isClosedByBackButton() {
        return mClosedByBackButton;
    }

    @Override
    public synchronized void setLocations(Map<String, Set<String>> locations) {
        // Only the "promotionPage" entry is used. Without it, the previous set stays.
        Set<String> pageLocations = locations.get("promotionPage");
        if (pageLocations != null) {
            mLocations = new HashSet<>(pageLocations);
        }
    }

    @Override
    public synchronized void clearLocations() {
        mLocations.clear();
    }

    /**
     * These relays report every callback with this source as the owner, ignoring the ownerContext
     * they receive.
     */
    @Override
    public void onLocationLoaded(String location, Object ownerContext) {
        mDelegate.onLocationLoaded(location, this);
    }

    @Override
    public void onLocationFailed(String location, PublishingSDKErrors error, Object ownerContext) {
        mDelegate.onLocationFailed(location, error, this);
    }

    @Override
    public void onShown(String location, Object ownerContext) {
        mDelegate.onShown(location, this);
    }

    @Override
    public void onShowFailed(String location, Object ownerContext) {
        mDelegate.onShowFailed(location, this);
    }

    @Override
    public void onClosed(String location, Object ownerContext) {
        mDelegate.onClosed(location, this);
    }

    @Override
    public void onClicked(String location, Object ownerContext) {
        mDelegate.onClicked(location, this);
    }
}
