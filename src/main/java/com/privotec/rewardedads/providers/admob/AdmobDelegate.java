/*
 * Listens to RewardedVideoAd events for AdmobBridge and keeps the loaded flag the bridge reads for
 * readiness. It relays load, start, reward and close events to the provider delegate under the id
 * "admob-rv". After a close it requests a new ad at once; after a failed load in the foreground it
 * schedules one retry 30 seconds later. A lifecycle hook tracks background state, cancels the
 * pending retry on pause and reloads on resume if the bridge is enabled and nothing is loaded.
 */
package com.privotec.rewardedads.providers.admob;

import android.util.Log;

import com.google.android.gms.ads.reward.RewardItem;
import com.google.android.gms.ads.reward.RewardedVideoAdListener;
import com.privotec.publishingsdk.core.AppLifeCycleDelegate;
import com.privotec.publishingsdk.core.AppLifeCycleResumeState;
import com.privotec.publishingsdk.core.ServiceManager;
import com.privotec.publishingsdk.rewardedads.AdsProviderDelegate;
import com.privotec.publishingsdk.rewardedads.ProvidersDelegate;

import java.util.Timer;
import java.util.TimerTask;

public class AdmobDelegate extends ProvidersDelegate implements RewardedVideoAdListener {
	private static final String TAG = AdmobDelegate.class.getName();

	private final AdmobBridge mBridge;
	/**
	 * Set by onRewarded, then read and reset at close, so each show yields exactly one reward
	 * decision.
	 */
	private boolean mRewarded;
	/**
	 * Replaced on each retry and nulled on pause.
	 */
	private Timer mTimer;
	/**
	 * While true, failed loads schedule no retry.
	 */
	private boolean mInBackground;

	public AdmobDelegate(AdsProviderDelegate rewardedVideoBridgeDelegate, AdmobBridge admobBridge) {
		// mDelegate is inherited from ProvidersDelegate.
		mDelegate = rewardedVideoBridgeDelegate;
		mBridge = admobBridge;
		mRewarded = false;
		mTimer = new Timer();
		ServiceManager.instance().getAppLifeCycleMgr().register(new AppLifeCycleDelegate() {

			@Override
			public void onResume(AppLifeCycleResumeState appLifeCycleResumeState, Object data){
				mInBackground = false;
				// Reloads only when nothing is loaded, so a ready ad is not replaced on resume.
				if (mBridge.mEnabled && !mIsLoaded){
					mBridge.requestRV();
				}
			}

			@Override
			public void onPaused(){
				mInBackground = true;
				if (mTimer != null) {
					mTimer.cancel();
				}
				// A cancelled Timer cannot schedule again, so it is dropped and the failure
				// handler creates a fresh one.
				mTimer = null;
			}

		});
	}

	/**
	 * False until the first load succeeds; cleared again on close and on failed load.
	 */
	private boolean mIsLoaded = false;
	
	public boolean isLoaded() {
		return mIsLoaded;
	}

	@Override
	public void onRewardedVideoAdLoaded() {
		mIsLoaded = true;
		Log.v(TAG, "onRewardedVideoAdLoaded");
		// Stored before adIsReady so getAdNetwork has the value when onRewardedVideoStarted
		// reports it.
		mBridge.storeAdNetworkMediationName();
		mDelegate.adIsReady("admob-rv");
	}

	@Override
	public void onRewardedVideoAdOpened() {
	}

	@Override
	public void onRewardedVideoStarted() {
		Log.v(TAG, "onRewardedVideoStarted");
		mDelegate.adWillShow("admob-rv", mBridge.getAdNetwork());
	}

	@Override
	public void onRewardedVideoAdClosed() {
		mDelegate.adIsNotReady("admob-rv");
		mIsLoaded = false;
		Log.v(TAG, "onRewardedVideoAdClosed");
		// The no-reward decision is sent before adDidClose, so the listener knows the outcome when
		// the close arrives.
		if (!mRewarded) {
			mDelegate.adShouldNotReward("admob-rv");
		}
		// Reset so the next show starts unrewarded.
		mRewarded = false;
		mDelegate.adDidClose("admob-rv");
		// The next ad is requested as soon as this one closes.
		mBridge.requestRV();
	}
	
	@Override
	public void onRewarded(RewardItem rewardItem) {
		Log.v(TAG, "onRewarded");
		mRewarded = true;
		mDelegate.adShouldReward("admob-rv");
	}

	@Override
	public void onRewardedVideoAdLeftApplication() {
		
	}

	@Override
	public void onRewardedVideoAdFailedToLoad(int errorCode) {
		mIsLoaded = false;
		Log.v(TAG, "onRewardedVideoAdFailedToLoad - code - " + errorCode);
		mDelegate.adIsNotReady("admob-rv");
		// retry after 30 seconds while in the foreground
		if (!mInBackground){
			// The retry runs on the timer thread; requestRV then posts the load to the UI thread.
			// An earlier timer is cancelled, so one retry is pending and no idle thread stays.
			if (mTimer != null) {
				mTimer.cancel();
			}
			mTimer = new Timer();
			mTimer.schedule(new TimerTask() {
				@Override
				public void run() {
					Log.v(TAG, "requesting new rewarded ad.");
					mBridge.requestRV();
				}
			}, 30000);
		}
	}

	@Override
	public void onRewardedVideoCompleted() {

		
	}
}
