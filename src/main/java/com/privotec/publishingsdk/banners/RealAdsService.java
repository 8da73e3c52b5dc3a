/*
 * Wraps an ad-network banner provider that createAdsProvider builds from a class name and key.
 * initialize creates the provider. reloadConfiguration then posts initBannerAds to the UI thread,
 * which makes the ad view with a callback delegate and sizes it. loadAd and requestNewAd ask the
 * provider for ads, and show and hide add or remove the view. mResponseSent lets the delegate
 * receive at most one ready or failed callback per request cycle.
 */
package com.privotec.publishingsdk.banners;

import android.app.Activity;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.privotec.publishingsdk.core.PublishingSDKAppInfo;
import com.privotec.publishingsdk.services.AdsProviders;
import com.privotec.publishingsdk.services.AdsProvidersDelegate;
import com.privotec.publishingsdk.services.EcpmProvider;

public class RealAdsService extends AdsService {
	public AdsProviders mAdsProviders;
	private View mAdView;
	private final String mClassName;
	private final String mOrientation;
	private String mPlacementId;
	/**
	 * Set by the first ready or failed callback and cleared by requestNewAd.
	 */
	private boolean mResponseSent;
	public RealAdsService(boolean[] connectivity, String adKey, String placementId, String className,String providerName,String orientation) {
		super();
		mAdReady = false;
		mAdkey = adKey;
		mPlacementId = placementId;
		mResponseSent = false;
		// Shared array, of which only index 0 is read, as the current connectivity flag.
		mConnectivity = connectivity;
		mOrientation = orientation;
		mClassName = className;
		TAG = providerName;
		Log.d(TAG, "adKey: "+mAdkey);
	}

	@Override
	public void initialize(BannersInternalDelegate delegate, BannersConfiguration configuration, PublishingSDKAppInfo appInfo, BlockingView blockingView, ViewGroup adContainerLayout, EcpmProvider ecpmProvider) {
		super.initialize(delegate, configuration, appInfo, blockingView, adContainerLayout, ecpmProvider);
		// Has to run before initBannerAds, which uses mAdsProviders.
		mAdsProviders = createAdsProvider(mClassName, appInfo.getActivity(), mAdkey,mOrientation);
	}

	@Override
	public void reloadConfiguration() {
		mAppInfo.getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				initBannerAds();
			}
		});

	}
	
	@Override
	protected void initBannerAds(){
		super.initBannerAds();

		Activity activity = mAppInfo.getActivity();

		mAdsProviders.setAdKey(mAdkey,mPlacementId);
		mAdView = mAdsProviders.createAdView(new AdsProvidersDelegate() {

			@Override
			public void requestCompleted() {
				Log.v(TAG, "banners: onBannerReady");
				logAnalytics("Ad Received",false);
				// The ready flag changes on every callback, but the delegate is told only once per
				// cycle.
				mAdReady = true;
				if (!mResponseSent) {
					mResponseSent = true;
					mDelegate.onBannerReady(RealAdsService.this);
				}
			}

			@Override
			public void requestFailed() {
				Log.v(TAG, "banners: onBannerFailed");
				mAdReady = false;
				if (!mResponseSent) {
					mResponseSent = true;
					mDelegate.onBannerFailed(RealAdsService.this);
				}
			}

			@Override
			public void bannerTapped() {
				logAnalytics("Ad Click",false);
			}
		});

		// The provider's size is in dp and is turned into pixels here, so 50 dp at density 2.0
		// gives 100 px.
		int width = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, mAdsProviders.getWidth(), activity.getResources().getDisplayMetrics());
		int height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, mAdsProviders.getHeight(), activity.getResources().getDisplayMetrics());

		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(width, height);
		params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		params.addRule(RelativeLayout.CENTER_HORIZONTAL);
		mAdView.setLayoutParams(params);
	}

	@Override
	public boolean loadAd() {
		Log.v(TAG, "banners: " + this.getClass().getSimpleName() + ".loadAd");
		boolean rc = true;
		// Fails if initBannerAds has not yet made the view or if index 0 reports no connectivity.
		if (mAdView == null || !mConnectivity[0]) {
			rc = false;
			Log.v(TAG, "banners: " + this.getClass().getSimpleName() + ".loadAd return false (not initialized)");
		}
		else {
			mAdsProviders.requestAd();

			mAdView.setEnabled(true);
			Log.v(TAG, "banners: " + this.getClass().getSimpleName() + ".loadAd return true");

		}
		return rc; 
	}

	@Override
	public boolean show() {
		// Takes the provider's dp size, the same units HouseAdsService passes.
		boolean rc = adAdViewToLayout(mAdView, mAdsProviders.getWidth(), mAdsProviders.getHeight());
		Log.v(TAG, "banners: " + this.getClass().getSimpleName() + ".show return: " + rc);
		return rc;
	}

	@Override
	public void hide() {
		if (mAdView != null) {
			// The view is disabled while hidden and enabled again by loadAd.
			mAdView.setEnabled(false);
			if (mAdContainerLayout != null) {
				mAdContainerLayout.removeView(mAdView);
				if (mBlockingView.getParent() == mAdContainerLayout) {
					mAdContainerLayout.removeView(mBlockingView);
				}
			}
		}

	}

	@Override
	public void requestNewAd() {
		// Clearing the flag lets the next callback reach the delegate.
		mResponseSent = false;
		mAdsProviders.requestAd();
		logAnalytics("Ad Request", false);
	}
}
