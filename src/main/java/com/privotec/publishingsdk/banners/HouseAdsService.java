/*
 * Serves a banner from an HTML page kept in the app cache under ttpsdk/houseAds, shown in a
 * WebView instead of coming from an ad network. reloadConfiguration reads the houseAdsMode
 * setting. loadAd sets up the WebView and builds the local file URL with the banner size and, when
 * known, the advertising id. show attaches the view and loads that URL, retrying after 500 ms
 * while no WebView exists. The page reports back by navigating to a custom URL scheme, which is
 * intercepted to log views, send an impression request or open a store link. show and hide both
 * move a pending houseAds_new.json into place under a lock on this object.
 */
package com.privotec.publishingsdk.banners;

import android.annotation.SuppressLint;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.privotec.publishingsdk.core.AppLauncher;
import com.privotec.publishingsdk.core.HttpConnector;
import com.privotec.publishingsdk.core.PublishingSDKAppInfo;
import com.privotec.publishingsdk.core.ServiceManager;
import com.privotec.publishingsdk.core.utils.AdvertisingIdClient;
import com.privotec.publishingsdk.core.utils.PublishingSDKFileUtils;
import com.privotec.publishingsdk.core.utils.Utils;
import com.privotec.publishingsdk.services.EcpmProvider;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("NewApi")
public class HouseAdsService extends AdsService {
	/**
	 * Banner size in dp, -1 until the first getWidth or getHeight call computes both.
	 */
	private int mAdWidth,mAdHeight;
	private Timer mTimer;
	private final String mStore;
	private String mAdvertisingId;
	private WebView mWebView;
	private final PublishingSDKFileUtils mFileUtils;
	/**
	 * Built by loadAd and read by showOnUiThread, so loadAd has to run first.
	 */
	private String mHouseAdsLocalPath;
	private final String mOrientation;
	/**
	 * Set by onPaused and cleared by onResume; while true, page navigations are cancelled and
	 * logAnalytics logs nothing.
	 */
	private boolean mInBackground;
	/**
	 * Holds one of the three HOUSE_ADS_MODE values; reloadConfiguration resets it each time.
	 */
	private int mHouseAdsMode;
	private static final int HOUSE_ADS_MODE_ENABLE = 0;
	private static final int HOUSE_ADS_MODE_DISABLE = 1;
	private static final int HOUSE_ADS_MODE_ENABLE_NON_CLICKABLE = 2;
	private EcpmProvider mEcpmProvider;

	public HouseAdsService(String store, String orientation, EcpmProvider ecpmProvider, PublishingSDKAppInfo appInfo){
		super();
		mAppInfo = appInfo;
		// The id may arrive later through the delegate, which overwrites mAdvertisingId; only URLs
		// built after that include it.
		AdvertisingIdClient.AdInfo adInfo = AdvertisingIdClient.getAdvertisingIdInfo(mAppInfo.getActivity(), new AdvertisingIdClient.AdvertisingIdUpdateDelegate() {
			@Override
			public void updateAdvertisingId(@NonNull AdvertisingIdClient.AdInfo advertisingIdClientInfo) {
				mAdvertisingId = advertisingIdClientInfo.getId();
			}
		});
		if (adInfo != null)
			mAdvertisingId = adInfo.getId();
		mAdWidth = -1;
		mAdHeight = -1;
		// House ads count as ready at once, since there is no network response to wait for.
		mAdReady = true;
		mStore = store;
		TAG = HouseAdsService.class.getSimpleName();
		mFileUtils = new PublishingSDKFileUtils();
		mOrientation = orientation;
		mInBackground = false;
		mEcpmProvider = ecpmProvider;
	}

	@Override
	public void reloadConfiguration()
	{
		super.initBannerAds();

		// Reset first so a missing or unknown value such as "foo" falls back to clickable ads;
		// matching ignores case, so "DISABLE" also disables.
		mHouseAdsMode = HOUSE_ADS_MODE_ENABLE;
		String mode = mConfig.getString("houseAdsMode");
		if (mode != null) {
			if (mode.compareToIgnoreCase("disable") == 0) {
				mHouseAdsMode = HOUSE_ADS_MODE_DISABLE;
			}
			else if (mode.compareToIgnoreCase("enableNonClickable") == 0)
			{
				mHouseAdsMode = HOUSE_ADS_MODE_ENABLE_NON_CLICKABLE;
			}

		}
	}


	@Override
	public void requestNewAd() {}

	private void calculateAdSize()
	{
		// Maps the size class to standard banner sizes: large gives 728x90, medium gives 468x60,
		// any other gives 320x50.
		switch (Utils.calculateBannerSize(mAppInfo.getActivity(), mOrientation)) {
			case BannerSizeLarge:
				mAdWidth = 728;
				mAdHeight = 90;
				break;
			case BannerSizeMedium:
				mAdWidth = 468;
				mAdHeight = 60;
				break;
			default:
				mAdWidth = 320;
				mAdHeight = 50;
				break;
		}
	}

	private int getWidth(){
		// calculateAdSize sets both fields, so the first call to either getter fills both.
		if(mAdWidth==-1){
			calculateAdSize();
		}
		return mAdWidth;
	}

	private int getHeight(){
		if(mAdHeight==-1){
			calculateAdSize();
		}
		return mAdHeight;
	}

	@Override
	@SuppressLint({ "DefaultLocale", "SetJavaScriptEnabled" })
	public boolean loadAd() {
		Log.v(TAG, "banners: " + this.getClass().getSimpleName() + ".loadAd");
		boolean loadRc = true;
		if (mHouseAdsMode == HOUSE_ADS_MODE_DISABLE) {
			loadRc = false;
			Log.v(TAG, "banners: " + this.getClass().getSimpleName() + ".loadAd return false (disable)");
		}
		else {
			// An existing WebView is reused, and the settings below are applied again on each
			// load.
			if(mWebView == null){
				mWebView = new WebView(mAppInfo.getActivity());
			}
			mWebView.getSettings().setJavaScriptEnabled(true);
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
				// Lets the local index.html read sibling files through file URLs while denying its
				// scripts access to other origins; caching is off so each load reads the current
				// files.
				mWebView.getSettings().setAllowFileAccessFromFileURLs(true);
				mWebView.getSettings().setAllowUniversalAccessFromFileURLs(false);
				mWebView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
			}
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
				// chromium, enable hardware acceleration
				mWebView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
			} else {
				// older android version, disable hardware acceleration
				mWebView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
			}
			mWebView.getSettings().setBuiltInZoomControls(false);
			mWebView.setBackgroundColor(Color.TRANSPARENT);

			mWebView.setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);
			// Returning true consumes every touch in non-clickable mode, so the page never sees
			// taps; in other modes touches reach the WebView.
			mWebView.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View view, MotionEvent event) {
					return mHouseAdsMode == HOUSE_ADS_MODE_ENABLE_NON_CLICKABLE;
				}
			});
			mWebView.setWebViewClient(new WebViewClient()
			{
				@Override
				public void onPageFinished(WebView view, String url)
				{
					super.onPageFinished(view, url);
					Log.v(TAG, "banners: HouseAdsService onBannerShown url: " + url);
					// about:blank is loaded by hide and by a failed show, so finishing it must not
					// report a ready banner.
					if(url.compareTo("about:blank") != 0) { // blank screen for reset.
						mDelegate.onBannerReady(HouseAdsService.this);
					}
				}

				// For pre M.
				@Override
				public void onReceivedError(WebView view, int errorCode, String description, String failingUrl)
				{

					super.onReceivedError(view, errorCode, description, failingUrl);
					Log.v(TAG, "banners: HouseAdsService onBannerShown");
					// Any load error is reported to the delegate as a failed banner.
					mDelegate.onBannerFailed(HouseAdsService.this);
				}
				@Override
				public boolean shouldOverrideUrlLoading(WebView view, String url)
				{
					// Returning true cancels navigation in the WebView; only non-privotec schemes
					// fall through and load normally.
					Uri uri = Uri.parse(url);
					boolean rc = true;
					// While paused, every navigation, custom commands included, is cancelled and
					// ignored.
					if(mInBackground){
						return true;
					}
					// Custom privotec: URLs are commands from the page, with their parameters read
					// from the query string.
					if(uri.getScheme().compareTo("privotec") == 0){

						Map<String, String> params = new HashMap<String, String>();
						// A URL ending in "?id=a%20b&flag" gives id="a b" and flag=""; a repeated
						// key keeps its last value.
						String[] valuesArray = url.split("\\?");
						if(valuesArray.length > 1){
							String valuesStr = valuesArray[1];
							String[] valuesStrings = valuesStr.split("&");
							for(String s : valuesStrings){
								String[] keyValues = s.split("=");
								try {
									String key = URLDecoder.decode(keyValues[0], "UTF-8");
									String value = "";
									if(keyValues.length > 1)
										value = URLDecoder.decode(keyValues[1],"UTF-8");
									params.put(key, value);
								} catch (UnsupportedEncodingException e) {
									e.printStackTrace();
								}
							}
						}
						final String impressionUrl = params.get("impressionUrl");
						String id = params.get("id");
						String link = params.get("link");
						String viewParam = params.get("view");

						// A non-empty view parameter marks an impression; without it the command
						// is treated as a click.
						if (viewParam != null && !viewParam.isEmpty()) {
							try {
									JSONObject adShowParams = new JSONObject();
									adShowParams.put("platform", "ANDROID");
									adShowParams.put("adProvider", "houseads");
									adShowParams.put("adProviderVersion", "NA");
									adShowParams.put("adType", "BANNERS");
									adShowParams.put("adStatus", "SHOWN");
									adShowParams.put("rvShown",0);
									adShowParams.put("interShown",0);
									adShowParams.put("bannerShown",0);
									adShowParams.put("location", "NA");
									adShowParams.put("psdkVersion", "4.20.99.1");
									adShowParams.put("ecpm",0);
									// The show event is logged only when an analytics service is
									// registered.
									if (ServiceManager.instance().getAnalytics() != null)
										ServiceManager.instance().getAnalytics().logEvent(4L, "adShow", adShowParams, false, true);
							} catch (JSONException e) {
								Log.e (TAG, "failed to create complexEvent to log rewarded video onShow. exception -"+e.toString() );
							}

							logAnalytics("House ads View",id);
							if (impressionUrl != null) {
								// The impression request does a blocking download, so it runs on
								// its own thread and not on the UI thread.
								Thread thread = new Thread(new Runnable() {
									@Override
									public void run() {
										sendAppsFlyerImpression(impressionUrl);
									}
								});
								thread.start();
							}
						}
						else {
							// Click path: logs the id and opens the target through AppLauncher
							// using the store, id and link.
							logAnalytics("House ads",id);
							AppLauncher appLauncher = new AppLauncher();
							appLauncher.OpenAppImpl(mStore, id, link, mAppInfo.getActivity());
						}
					}
					else{
						Log.v(TAG, "banners: " + this.getClass().getSimpleName() + ".loadAd return true");
						// Returning false lets the WebView load ordinary URLs itself.
						rc = false;
					}
					return rc;
				}
			});

			// This is the same directory that show and hideOnUiThread use for the json swap.
			String houseAdsDir = String.format("%s/ttpsdk/houseAds/", mAppInfo.getCacheDir());

			mHouseAdsLocalPath = String.format("file://%sindex.html?height=%d&width=%d", houseAdsDir, getHeight(), getWidth());
			if (mAdvertisingId != null)
				mHouseAdsLocalPath = mHouseAdsLocalPath + "&idfa=" + mAdvertisingId;
		}
		return loadRc;
	}
	private void sendAppsFlyerImpression(final String url) {
		Log.d (TAG, "sendAppsFlyerImpression url: "+ url);

		HttpConnector connector = new HttpConnector();
		// Runs on the worker thread started from shouldOverrideUrlLoading; the response is only
		// logged.
		String res = connector.startDownload(url);
		Log.d(TAG,"sendAppsFlyerImpression "+res);
	}



	@Override
	public boolean show() {
		boolean rc = false;
		String houseAdsDir = String.format("%s/ttpsdk/houseAds/", mAppInfo.getCacheDir());
                
		// The swap is locked, as hide's is, so the two never move the same file.
		synchronized (this) {
			// Any pending houseAds_new.json replaces houseAds.json, by delete and then rename,
			// before the page is loaded.
			if(mFileUtils.isFileExist(houseAdsDir+"houseAds_new.json")) {
				mFileUtils.removeFile(houseAdsDir+"houseAds.json");
				mFileUtils.rename(houseAdsDir + "houseAds_new.json", houseAdsDir + "houseAds.json");
			}
		}
		// A banner that is already showing counts as success and is not reloaded.
		if (mShown) {
			Log.v(TAG, "banners: " + this.getClass().getSimpleName() + ".show already shown");
			rc = true;
		}
		else if (mHouseAdsMode == HOUSE_ADS_MODE_DISABLE){
			Log.v(TAG, "banners: " + this.getClass().getSimpleName() + ".show return false (disable)");
		}
		else if(mWebView == null) {
			// No WebView yet: any pending retry is cancelled and a single show is scheduled on the
			// UI thread in 500 ms, reporting true meanwhile.
			if(mTimer != null){
				mTimer.cancel();
			}
			Log.v(TAG, "banners: " + this.getClass().getSimpleName() + "show reschedule 500 mili");
			final Timer timer = new Timer();
			mTimer = timer;
			mTimer.schedule(new TimerTask() { 
				@Override
				public void run() {
					// Each Timer runs one task, so it is cancelled after firing to end its thread.
					timer.cancel();
					mAppInfo.getActivity().runOnUiThread(new Runnable() {
						@Override
						public void run() {
							show();
						}
					});
				} 
			}, 500);
			rc = true;
		}
		else {
			// Layout changes must happen on the main thread, so the call runs directly there and
			// is posted from any other thread.
			if (Looper.getMainLooper().getThread() == Thread.currentThread()) {
				showOnUiThread();
			}
			else {
				mAppInfo.getActivity().runOnUiThread(new Runnable() {
					@Override
					public void run() {
						showOnUiThread();
					}
				});
			}
			rc = mShown;
		}
		return rc;
	}

	private void showOnUiThread() {
		// If the view cannot be added, the WebView is blanked instead of loading the ad page.
		mShown = adAdViewToLayout(mWebView, getWidth(), getHeight());
		Log.v(TAG, "banners: " + this.getClass().getSimpleName() + ".show return: " + mShown);
		if (mShown)
			mWebView.loadUrl(mHouseAdsLocalPath);
		else
			mWebView.loadUrl("about:blank");
	}

	private void logAnalytics(String event, String id){
		// Nothing is logged while paused. The event name is fixed and the label becomes the key,
		// so logAnalytics("House ads", "7") logs {"House ads":"7"} under "House ads View".
		if(!mInBackground) {
			try {
				JSONObject params = new JSONObject();
				params.put(event, id);
				if (ServiceManager.instance().getAnalytics() != null)
					ServiceManager.instance().getAnalytics().logEvent(3L, "House ads View", params, false, true);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}
	
	@Override
	public void hide() {
		// Cancels a pending show retry so it cannot put the banner back 500 ms after the hide.
		if(mTimer != null){
			mTimer.cancel();
		}
		mAppInfo.getActivity().runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				hideOnUiThread();
			}
		});
	}

	private void hideOnUiThread() {
		Log.v(TAG, "banners: " + this.getClass().getSimpleName() + ".hide");
		if(mWebView != null){
			Log.v(TAG, "banners: " + this.getClass().getSimpleName() + ".hide mWebView != null");
			mWebView.clearCache(true);
			mWebView.clearHistory();
			if (mAdContainerLayout != null) {
				mAdContainerLayout.removeView(mWebView);
				// The blocking view is removed only if this container is its parent.
				if (mBlockingView.getParent() == mAdContainerLayout) {
					Log.v(TAG, "banners: " + this.getClass().getSimpleName() + ".hide remove mBlockingView from layout");
					mAdContainerLayout.removeView(mBlockingView);
				}
			}
			mWebView.loadUrl("about:blank");
		}
		// Marked hidden even when no WebView exists, so the next show adds the view again.
		mShown = false;
		// The file swap runs off the UI thread, under the same lock as in show.
		Thread thread = new Thread(){
			@Override
			public void run() {
				try {
					String houseAdsDir = String.format("%s/ttpsdk/houseAds/", mAppInfo.getCacheDir());

					synchronized (HouseAdsService.this) {
						if(mFileUtils.isFileExist(houseAdsDir+"houseAds_new.json")) {
							Log.d(TAG,"Replacing house ads json");
							mFileUtils.removeFile(houseAdsDir+"houseAds.json");
							mFileUtils.rename(houseAdsDir + "houseAds_new.json", houseAdsDir + "houseAds.json");
						}
					}

				} catch (Exception e) {
					e.printStackTrace();
				}

			}
		};
		thread.start();
	}
	public void onPaused(){
		mInBackground = true;
	}
	public void onResume(){
		mInBackground = false;
	}
}
