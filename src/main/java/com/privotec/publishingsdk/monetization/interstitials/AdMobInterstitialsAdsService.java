/*
 * Wraps one Google Mobile Ads interstitial so the SDK can load, show and stop it, and passes load,
 * failure, open, click and close events to the shared delegate. The constructor picks the key for
 * the first request, registers a lifecycle hook that re-arms that key on a new session or app
 * restart, collects placement extras, and builds the first ad object on the UI thread. cacheAd
 * loads a request shaped by audience mode, consent and filtering settings. show plays the ad only
 * when it is loaded.
 */
package com.privotec.publishingsdk.monetization.interstitials;

import android.os.Bundle;
import android.util.Log;

import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.privotec.publishingsdk.core.AppLifeCycleDelegate;
import com.privotec.publishingsdk.core.AppLifeCycleResumeState;
import com.privotec.publishingsdk.core.GlobalData;
import com.privotec.publishingsdk.core.PublishingSDKAppInfo;
import com.privotec.publishingsdk.core.PublishingSDKErrors;
import com.privotec.publishingsdk.core.ServiceManager;
import com.privotec.publishingsdk.core.utils.ConfigurationFetcherHelper;
import com.privotec.publishingsdk.core.utils.LocationInternalDelegate;
import com.privotec.publishingsdk.core.utils.Utils;
import com.privotec.publishingsdk.services.ConsentInstructor;
import com.privotec.publishingsdk.services.InterstitialsAdsProviders;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AdMobInterstitialsAdsService extends InterstitialsAdsService implements InterstitialsAdsProviders {
    public AdMobInterstitialsAdsService(PublishingSDKAppInfo appInfo, boolean[] connectivity, ConfigurationFetcherHelper configurationFetcherHelper,
                                        String adKey, String firstAdKey, String provider, LocationInternalDelegate delegate, JSONObject attributes) {
        // A null attributes object is passed on as a null string, not as "null".
        super(appInfo, connectivity, configurationFetcherHelper, adKey, provider, delegate, (attributes != null) ? attributes.toString() : null);
        // A null or empty first key falls back to the regular key, so chooseKey returns mAdKey in
        // both branches.
        if (firstAdKey != null && !firstAdKey.isEmpty()) {
            mFirstAdKey = firstAdKey;
        } else {
            mFirstAdKey = mAdKey;
        }
        mAdReady = false;
        // The hook only sets the flag back to true. It takes effect the next time chooseKey runs,
        // which happens when an ad object is built.
        ServiceManager.instance().getAppLifeCycleMgr().register(new AppLifeCycleDelegate() {
            @Override
            public void onResume(AppLifeCycleResumeState resumeState, Object caller) {
                super.onResume(resumeState, caller);
                if ((resumeState == AppLifeCycleResumeState.ALCRS_NEW_SESSION) || (resumeState == AppLifeCycleResumeState.ALCRS_RESTART_APP)) {
                    mIsFirstCacheRequestForSession = true;
                }
            }
        });

        if (attributes != null) {
            try {
                // The Bundle exists whenever attributes is non-null, even with no "applovin"
                // entry. createAdRequest skips it when it is empty.
                mExtras = new Bundle();
                if (attributes.has("applovin")) {
                    JSONArray arr = attributes.getJSONArray("applovin");
                    // Only a one-element array is used: ["p1"] gives alPlacement "p1", while a
                    // two-element array adds nothing.
                    if ((arr != null) && (arr.length() == 1))
                        mExtras.putString("alPlacement", arr.getString(0));
                }
            } catch (JSONException e) {
                Log.e(TAG, "failed parsing admob extra values. exception - " + e.getMessage());
            }
        }
        // The ad object is built in a posted UI-thread task, so mInterstitial stays null until
        // that task runs. A cacheAd call before then returns false.
        initializeAd();
    }

    private InterstitialAd mInterstitial;
    /**
     * True from onAdLoaded until a failure or close. While it is true, cacheAd sends no new
     * request.
     */
    private boolean mAdReady;
    /**
     * Decides whether onClosed is given this service or null.
     */
    private boolean mAdWasClicked;
    private String mAdNetwork;
    private String mFirstAdKey; //special key to be used only in the first cache call
    private boolean mIsFirstCacheRequestForSession = true; //reset on new session or app restart
    /**
     * Cleared after the first rebuild with the regular key, so a later failure or close never
     * rebuilds the ad object.
     */
    private boolean mFirstRegularKeyUsage = true;
    private Bundle mExtras;

    /**
     * Merges content rating, non-personalized, under-age and placement extras into one AdMob
     * extras bundle. The bundle is attached only if at least one entry was added.
     */
    private AdRequest createAdRequest() {
        AdRequest.Builder builder = new AdRequest.Builder();

        boolean shouldTag = false;
        GlobalData.AudienceMode mode = ServiceManager.instance().getGlobalData().getAudience().getAudienceMode();
        if ((mode == GlobalData.AudienceMode.CHILDREN) || (mode == GlobalData.AudienceMode.MIXED_CHILDREN))
            shouldTag = true;
        Log.v(TAG, "AdMobInterstitialsAdsService createAdRequest tagForChildDirectedTreatment - " + shouldTag);
        builder.tagForChildDirectedTreatment(shouldTag);
        Bundle bundle = null;
        ConsentInstructor consentInstructor = (ConsentInstructor) ServiceManager.instance().getConsentInstructor();
        consentInstructor.setConsentToAllProviders(false);
        String admobFilteringTag = ServiceManager.instance().getGlobalData().getAdmobFilteringTag();
        if (admobFilteringTag != null) {
            bundle = new Bundle();
            bundle.putString("max_ad_content_rating", admobFilteringTag);
        }
        // Without AdMob consent, "npa"="1" requests non-personalized ads.
        if (!consentInstructor.shouldConsent("admob")) {
            if (bundle == null)
                bundle = new Bundle();
            Log.v(TAG, "createAdRequest npa - 1");
            bundle.putString("npa", "1");
        }
        if (consentInstructor.isUAMode()) {
            if (bundle == null)
                bundle = new Bundle();
            Log.v(TAG, "createAdRequest tag_for_under_age_of_consent - true");
            bundle.putBoolean("tag_for_under_age_of_consent", true);
        }

        if ((mExtras != null) && !mExtras.isEmpty()) {
            if (bundle == null)
                bundle = new Bundle();
            // Placement extras are copied in last, so a matching key in mExtras overwrites an
            // earlier entry.
            bundle.putAll(mExtras);
        }

        if (bundle != null)
            builder.addNetworkExtrasBundle(AdMobAdapter.class, bundle);

        return builder.build();
    }

    /**
     * The field is cleared at once, so cacheAd and show see no ad until the replacement exists.
     * The old listener is detached on the UI thread, so late callbacks from the old object never
     * reach the delegate.
     */
    private void initializeAd() {
        final InterstitialAd oldInterstitial = mInterstitial;
        mInterstitial = null;
        mAppInfo.getActivity().runOnUiThread(
                new Runnable()
                {
                    @Override
                    public void run() {
                        if (oldInterstitial != null)
                            oldInterstitial.setAdListener(null);
                        initializeAdOnUiThread();
                    }
                });
    }

    /**
     * The first call after construction, or after a session reset, returns mFirstAdKey and clears
     * the flag. Every other call returns mAdKey.
     */
    private String chooseKey() {
        String retVal = null;
        if (mIsFirstCacheRequestForSession) {
            mIsFirstCacheRequestForSession = false;
            retVal = mFirstAdKey;
        } else {
            retVal = mAdKey;
        }
        return retVal;
    }

    private void initializeAdOnUiThread() {
        if (mInterstitial != null)
            mInterstitial.setAdListener(null);
        // Each new ad object uses up one key choice, so the key is fixed when the object is built,
        // not when it is loaded.
        mInterstitial = new InterstitialAd(mAppInfo.getActivity());
        String adKey = chooseKey();
        mInterstitial.setAdUnitId(adKey);
        mInterstitial.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                Log.v(TAG, "interstitial onAdLoaded " + mInterstitial.getMediationAdapterClassName());
                // Stores the network name that getAdNetwork returns.
                mAdNetwork = Utils.convertAdmobMedName(mInterstitial.getMediationAdapterClassName());
                mAdReady = true;
                mDelegate.onLocationLoaded(null, AdMobInterstitialsAdsService.this);
            }

            @Override
            public void onAdFailedToLoad(int errorCode) {
                Log.v(TAG, "interstitial onAdFailedToLoad with error: " + errorCode);
                mAdReady = false;
                mDelegate.onLocationFailed(null, PublishingSDKErrors.PSDK_CORE_BASE_ERROR, AdMobInterstitialsAdsService.this);
                // Trace: the constructor's object takes the first key and clears the session flag.
                // The first failure then sees false/true, rebuilds with the regular key and clears
                // mFirstRegularKeyUsage. A second failure does nothing. The rebuild happens even
                // when both keys are equal.
                if (!mIsFirstCacheRequestForSession && mFirstRegularKeyUsage) {
                    initializeAd();
                    mFirstRegularKeyUsage = false;
                }

            }

            @Override
            public void onAdClosed() {
                Log.v(TAG, "interstitial onAdClosed");
                mAdReady = false;
                Log.v(TAG, "interstitial close mAdWasClicked: " + mAdWasClicked);
                // Passes this service only if onAdLeftApplication fired while the ad was on
                // screen.
                mDelegate.onClosed(null, mAdWasClicked ? AdMobInterstitialsAdsService.this : null);
                if (!mIsFirstCacheRequestForSession && mFirstRegularKeyUsage) {
                    initializeAd();
                    mFirstRegularKeyUsage = false;
                }
            }

            @Override
            public void onAdOpened() {
                Log.v(TAG, "interstitial onAdOpened");
                mDelegate.onShown(null, AdMobInterstitialsAdsService.this);
                // Resetting on open keeps a click from an earlier display from marking this one as
                // clicked.
                mAdWasClicked = false;
            }

            @Override
            public void onAdLeftApplication() {
                Log.v(TAG, "interstitial onAdLeftApplication");
                mDelegate.onClicked(null, AdMobInterstitialsAdsService.this);
                mAdWasClicked = true;
            }
        });
    }

    @Override
    public boolean cacheAd() {
        Log.v(TAG, "interstitial cacheAd");
        if (mInterstitial!= null) {
            if (!mAdReady) {
                Log.v(TAG, "interstitial createAdRequest");
                Log.v(TAG, "interstitial createAdRequest with key:" + mInterstitial.getAdUnitId());
                AdRequest adRequest = createAdRequest();
                try {
                    mInterstitial.loadAd(adRequest);
                } catch (Exception e) {
                    Log.e(TAG, "loadAd exception - " + e.getMessage());
                    return false;
                }
            }
            return true;
        } else {
            return false;
        }
    }

    @Override
    public void stopAds() {
        mAppInfo.getActivity().runOnUiThread(
                new Runnable()
                {
                    @Override
                    public void run() {
                        if (mInterstitial != null) {
                            mInterstitial.setAdListener(null);
                            mInterstitial = null;
                        }
                    }
                });
    }

    @Override
    public void show() {
        if (mInterstitial != null && mInterstitial.isLoaded()) {
            mInterstitial.show();
        }
        else {
            mDelegate.onShowFailed(null, this);
        }
    }

    @Override
    public String getAdNetwork() {
        return mAdNetwork;
    }
}
