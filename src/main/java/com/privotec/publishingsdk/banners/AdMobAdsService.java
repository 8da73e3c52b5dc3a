/*
 * Wraps a Google Mobile Ads AdView as one banner source on top of the shared AdsService state.
 * reloadConfiguration reads the display-time setting, then builds a new AdView sized to the screen
 * on the UI thread. loadAd and requestNewAd send a request built from the audience, consent and
 * filtering settings, and the listener reports each request's outcome to the delegate. show and
 * hide attach and detach the view through the base-class layout code, and the unity variants run
 * them on the UI thread while the calling thread waits. initBannerAds must have run before loading
 * or showing.
 */
package com.privotec.publishingsdk.banners;

import android.os.Bundle;
import android.util.Log;
import android.view.ViewGroup;

import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.privotec.publishingsdk.core.GlobalData;
import com.privotec.publishingsdk.core.PublishingSDKAppInfo;
import com.privotec.publishingsdk.core.ServiceManager;
import com.privotec.publishingsdk.core.utils.Utils;
import com.privotec.publishingsdk.services.ConsentInstructor;
import com.privotec.publishingsdk.services.EcpmProvider;

import java.util.ArrayList;

import org.json.JSONObject;

public class AdMobAdsService extends AdsService {

    /**
     * Set once the delegate has been told the outcome of the current request. requestNewAd clears
     * it, so each request reports one ready or failed callback, except failures while the server
     * refreshes.
     */
    private boolean mResponseSent;
    private AdView mAdView;
    private AdSize mAdSize;
    private final String mOrientation;
    /**
     * True only when adDisplayTime is 0 and AdMob is the sole configured network. The AdView's own
     * refresh cycle then drives reloads, and every failure is passed on.
     */
    private boolean mRefreshAdsByServer;
    /**
     * Keeps a click to one analytics event between onAdOpened and onAdLeftApplication.
     */
    private boolean mClickReported;

    /**
     * The connectivity array is kept by reference, so loadAd reads its first element as the owner
     * currently sets it. settings is not stored.
     */
    public AdMobAdsService(boolean[] connectivity, String adKey, String name, String orientation, JSONObject settings ) {

        mAdReady = false;
        mAdkey = adKey;
        mResponseSent = false;
        mConnectivity = connectivity;
        TAG = name;
        mOrientation = orientation;
        mClickReported = false;
    }

    @Override
    public void initialize(BannersInternalDelegate delegate, BannersConfiguration config, PublishingSDKAppInfo appInfo, BlockingView blockingView, ViewGroup adContainerLayout, EcpmProvider ecpmProvider ) {
        super.initialize(delegate, config, appInfo, blockingView, adContainerLayout, ecpmProvider);
    }

    @Override
    public void reloadConfiguration() {
        // adDisplayTime 0 turns server refresh on. A missing key defaults to 30, which leaves it
        // off.
        mRefreshAdsByServer = mConfig.getInt("adDisplayTime", 30) == 0;

        if (mRefreshAdsByServer && !onlyAdMobIsConfigured()) {
            mRefreshAdsByServer = false;
        }

        // The AdView is built on the UI thread, and each reload replaces the previous instance
        // with a fresh one.
        mAppInfo.getActivity().runOnUiThread(
                new Runnable() {
                    @Override
                    public void run() {
                        initBannerAds();
                    }
                }
        );
    }

    /**
     * Returns false if the banners service is absent, so a missing service leaves server refresh
     * off.
     */
    private boolean onlyAdMobIsConfigured() {
        BannersImpl banners = (BannersImpl) ServiceManager.instance().getBanners();
        return banners != null && banners.onlyAdMobIsConfigured();
    }

    @Override
    protected void initBannerAds() {
        super.initBannerAds();

        mAdView = new AdView(mAppInfo.getActivity());
        mAdView.setAdUnitId(mAdkey);

        // Maps the screen size class to a standard AdMob size in dp: large gives the 728x90
        // leaderboard, medium the 468x60 full banner, and anything else the 320x50 banner.
        Utils.BannerSize bannerSize = Utils.calculateBannerSize(mAppInfo.getActivity(), mOrientation);
        switch (bannerSize) {
            case BannerSizeLarge:
                mAdSize = AdSize.LEADERBOARD;
                break;
            case BannerSizeMedium:
                mAdSize = AdSize.FULL_BANNER;
                break;
            default:
                mAdSize = AdSize.BANNER;
                break;
        }

        mAdView.setAdSize(mAdSize);
        // Stays disabled until loadAd enables it, and hide disables it again.
        mAdView.setEnabled(false);
        mAdView.setAdListener(new AdListener() {

            @Override
            public void onAdFailedToLoad(int errorCode) {
                Log.v(TAG, "banners: AdMobAdsService onBannerFailed");
                mAdReady = false;
                mClickReported = false;
                // A failure is reported once per request, or on every failure when the server
                // drives refresh, so the delegate hears of each failed automatic reload.
                if (!mResponseSent || mRefreshAdsByServer) {
                    mResponseSent = true;
                    mDelegate.onBannerFailed(AdMobAdsService.this);
                }
            }

            @Override
            public void onAdLoaded() {
                logAnalytics("Ad Received", false);
                Log.v(TAG, "banners: AdMobAdsService onBannerReady name: " + mAdView.getMediationAdapterClassName() );
                mClickReported = false;
                mAdReady = true;
                // The network name comes from the mediation adapter that served the ad;
                // logAnalytics uses it for impression events.
                mAdNetwork = Utils.convertAdmobMedName(mAdView.getMediationAdapterClassName());
                // Later successful loads for the same request, such as automatic refreshes, only
                // update readiness and the network name.
                if (!mResponseSent) {
                    mResponseSent = true;
                    mDelegate.onBannerReady(AdMobAdsService.this);
                }
            }

            @Override
            public void onAdOpened() {
                // Logs the click when the ad opens and marks it, so a following
                // onAdLeftApplication does not log it a second time.
                if (!mClickReported) {
                    logAnalytics("Ad Click", false);
                    mClickReported = true;
                }
            }

            @Override
            public void onAdLeftApplication() {
                if (!mClickReported) {
                    logAnalytics("Ad Click", false);
                }
                // Cleared here so the next click is counted again.
                mClickReported = false;
            }
        });
    }


    @Override
    public boolean loadAd() {
        boolean ret = true;
        Log.v(TAG, "banners: " + this.getClass().getSimpleName() + ".loadAd");
        // With no view, or with the first connectivity flag false, nothing is requested and false
        // is returned.
        if (mAdView != null && mConnectivity[0]) {
            mAdView.setEnabled(true);
            AdRequest adRequest = createAdRequest();
            mAdView.loadAd(adRequest);
            Log.v(TAG, "banners: " + this.getClass().getSimpleName() + ".loadAd return true");
        } else {
            Log.v(TAG, "banners: " + this.getClass().getSimpleName() + ".loadAd return false (not initialized)");
            ret = false;
        }
        return ret;
    }

    @Override
    public boolean show() {
        boolean ret = true;

        // A second show changes nothing and still returns true.
        if ( mShown ) {
            ret = true;
            Log.v(TAG, "banners: " + this.getClass().getSimpleName() + ".show already shown");

        } else {
            // Sizes are in dp, and the base class converts them to pixels. Off the UI thread the
            // base class only posts the work, so true there means scheduled rather than attached.
            mShown = adAdViewToLayout(mAdView, mAdSize.getWidth(), mAdSize.getHeight());
            Log.v(TAG, "banners: " + this.getClass().getSimpleName() + ".show return: " + mShown);
            ret = mShown;
        }
        return ret;
    }

    // runs show() on the UI thread and waits for its result
    public boolean unityShow() {
        // A one-element list lets the anonymous Runnable write the result back, since captured
        // locals must be final.
        final ArrayList<Boolean> res = new ArrayList<>();
        res.add(false);

        Runnable task = new Runnable() {
            @Override
            public void run() {
                // Inside the Runnable, this is the task object itself, the same monitor the caller
                // waits on.
                synchronized (this) {

                    res.set(0, show());
                    notify();
                }
            }
        };

        // The caller holds the monitor before posting, so run() cannot reach notify() until wait()
        // has released it, and the wakeup is not lost. If the wait is interrupted, the result is
        // false.
        synchronized (task) {
            mAppInfo.getActivity().runOnUiThread(task);
            try {
                task.wait();
            } catch (InterruptedException e) {
                e.printStackTrace();
                res.set(0, false);
            }
        }

        Log.d(TAG, "unityShow return with " + res.get(0).toString());
        return res.get(0);
    }

    private AdRequest createAdRequest() {

        AdRequest.Builder adBuilder = new AdRequest.Builder();
        GlobalData.AudienceMode mode = ServiceManager.instance().getGlobalData().getAudience().getAudienceMode();
        // Child-directed treatment is requested for both the children and the mixed-children
        // audience modes.
        boolean tagForChildDirectedTreatment =  ((mode == GlobalData.AudienceMode.CHILDREN) || (mode == GlobalData.AudienceMode.MIXED_CHILDREN));

        Log.v(TAG, "AdmobAdsProvider addExtrasToRequest tagForChildDirectedTreatment - " + (tagForChildDirectedTreatment ? "YES" : "NO"));
        adBuilder.tagForChildDirectedTreatment(tagForChildDirectedTreatment);

        ConsentInstructor consentInstructor = (ConsentInstructor) ServiceManager.instance().getConsentInstructor();
        // Called on every request, before the per-provider consent check below.
        consentInstructor.setConsentToAllProviders(false);

        // add extra
        Bundle extras = null;
        // The extras bundle is created lazily. It is attached only if at least one of the
        // filtering, non-personalized or under-age settings applies.
        String filteringTag = ServiceManager.instance().getGlobalData().getAdmobFilteringTag();
        if (filteringTag != null) {
            extras = new Bundle();
            extras.putString("max_ad_content_rating", filteringTag);
        }

        if (!consentInstructor.shouldConsent("admob")) {
            if (extras == null) {
                extras = new Bundle();
            }

            Log.v(TAG, "createAdRequest npa - 1");
            // An npa value of 1 asks AdMob for non-personalized ads when consent for admob is not
            // given.
            extras.putString("npa", "1");
        }

        if (consentInstructor.isUAMode()) {
            if (extras == null) {
                extras = new Bundle();
            }

            Log.v(TAG, "createAdRequest tag_for_under_age_of_consent - true");
            extras.putBoolean("tag_for_under_age_of_consent", true);
        }

        if (extras != null) {
            adBuilder.addNetworkExtrasBundle(AdMobAdapter.class, extras);
        }

        return adBuilder.build();
    }

    @Override
    public void hide() {
        Log.v(TAG, "banners: " + this.getClass().getSimpleName() + ".hide");

        // With no view, only the shown flag is reset.
        if (mAdView != null) {
            Log.v(TAG, "banners: " + this.getClass().getSimpleName() + ".hide mWebView != null");
            mAdView.setEnabled(false);
            if (mAdContainerLayout != null) {
                mAdContainerLayout.removeView(mAdView);
                if (mBlockingView.getParent() == mAdContainerLayout) { // make sure to remove only if we own it
                    Log.v(TAG, "banners: " + this.getClass().getSimpleName() + ".hide remove mBlockingView from layout");
                    mAdContainerLayout.removeView(mBlockingView);
                }
            }
        }
        // Cleared even when nothing was attached, so the next show tries to attach the view again.
        mShown = false;
    }

    /**
     * Uses the same wait pattern as unityShow, but for hide and with no result.
     */
    public void unityHide() {

        Runnable task = new Runnable() {
            @Override
            public void run() {
                synchronized (this) {
                    hide();
                    notify();
                }
            }
        };

        synchronized (task) {
            mAppInfo.getActivity().runOnUiThread(task);
            try {
                task.wait();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }


    @Override
    public void requestNewAd() {
        if (mAdView != null) {
            logAnalytics("Ad Request", false);
            // Reset so the outcome of this new request reaches the delegate even if an earlier one
            // already did.
            mResponseSent = false;
            Log.v(TAG, "banners: " + this.getClass().getSimpleName() + ".requestNewAd");
            AdRequest adRequest = createAdRequest();
            mAdView.loadAd(adRequest);
        }
    }
}
