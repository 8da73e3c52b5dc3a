/*
 * Drives a rewarded video provider built on the Google Mobile Ads RewardedVideoAd instance. init
 * creates an AdmobDelegate as the ad's listener, picks the ad unit key, ties the ad to the app
 * lifecycle and starts the first load. requestRV builds every request on the UI thread from the
 * audience mode, the content-rating filter and the consent state. Readiness comes from the
 * delegate's loaded flag, which the delegate keeps from ad callbacks. The delegate calls requestRV
 * again after a close, a failed load or a resume. showAd only posts show() when that flag says an
 * ad is loaded.
 */
package com.privotec.rewardedads.providers.admob;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;

import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.reward.RewardedVideoAd;
import com.privotec.publishingsdk.core.AppLifeCycleDelegate;
import com.privotec.publishingsdk.core.AppLifeCycleResumeState;
import com.privotec.publishingsdk.core.GlobalData;
import com.privotec.publishingsdk.core.ServiceManager;
import com.privotec.publishingsdk.core.utils.ConfigurationFetcherHelper;
import com.privotec.publishingsdk.core.utils.Utils;
import com.privotec.publishingsdk.rewardedads.AdsProviderBridgeImpl;
import com.privotec.publishingsdk.rewardedads.AdsProviderDelegate;
import com.privotec.publishingsdk.services.ConsentInstructor;

public class AdmobBridge extends AdsProviderBridgeImpl {
    private static final String TAG = AdmobBridge.class.getName();
    private Activity mActivity;
    private RewardedVideoAd mAd;
    /**
     * Ad unit id: "admobKey" if present, else "fyberAppId".
     */
    private String mKey;
    private AdmobDelegate mDelegate;
    /**
     * Null until the first successful load calls storeAdNetworkMediationName.
     */
    private String mAdNetwork;
    @Override
    public boolean validateCredentials(ConfigurationFetcherHelper keys) {
        // The fallback applies only when "admobKey" is absent, not when it is empty: an "admobKey"
        // of "" yields false even if "fyberAppId" is set.
        String key = keys.getString("admobKey");
        if( key == null ){
            key = keys.getString( "fyberAppId" );
        }
        return key != null && !key.isEmpty();
    }

    @Override
    public boolean internalIsAdReady() {
        // Asks the SDK directly, whereas isAdReady relies on the delegate's callback-driven flag.
        return mAd.isLoaded();
    }

    @Override
    public void init(AdsProviderDelegate adsProviderDelegate, ConfigurationFetcherHelper adsConfigurationFetcherHelper, Activity activity) {

        // The delegate gets this bridge so it can call requestRV and storeAdNetworkMediationName
        // from ad callbacks.
        mDelegate = new AdmobDelegate(adsProviderDelegate, this);
        mActivity = activity;
        // mProviderDelegate, mName and mEnabled are inherited from AdsProviderBridgeImpl;
        // "admob-rv" matches the name used in consent checks and delegate callbacks.
        mProviderDelegate = mDelegate;
        mName = "admob-rv";
        mKey = adsConfigurationFetcherHelper.getString( "admobKey" );
        if( mKey == null )
            mKey = adsConfigurationFetcherHelper.getString( "fyberAppId" );
        mAd = MobileAds.getRewardedVideoAdInstance(mActivity);
        // The listener is attached before the first load, so the first load's callbacks reach the
        // delegate.
        mAd.setRewardedVideoAdListener(mDelegate);

        // forward destroy, pause and resume to the ad
        ServiceManager.instance().getAppLifeCycleMgr().register(new AppLifeCycleDelegate() {
            @Override
            public void onDestroy() {
                mAd.destroy(mActivity);
            }

            @Override
            public void onPaused() {
                mAd.pause(mActivity);
            }

            @Override
            public void onResume(AppLifeCycleResumeState appLifeCycleResumeState,
                                 Object data){
                mAd.resume(mActivity);
            }
        });

        // Enabled before the first request so the delegate's resume hook will reload if this load
        // has not succeeded.
        mEnabled = true;
        requestRV();
    }

    protected void requestRV() {
        GlobalData.AudienceMode audienceMode = ServiceManager.instance().getGlobalData().getAudience().getAudienceMode();
        // Only CHILDREN and MIXED_CHILDREN tag the request as child-directed; the value is read on
        // the calling thread and captured for the runnable.
        final boolean tagForChildDirectedTreatment = audienceMode == GlobalData.AudienceMode.CHILDREN || audienceMode == GlobalData.AudienceMode.MIXED_CHILDREN;
        Log.v(TAG, "AdmobRV addExtrasToRequest tagForChildDirectedTreatment - " + (tagForChildDirectedTreatment ? "YES" : "NO"));
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Stays null unless at least one extra applies; with no filter, consent given and
                // no UA mode, the request carries only the child-directed tag.
                Bundle extras = null;
                AdRequest.Builder request = new AdRequest.Builder();
                ConsentInstructor consentInstructor = (ConsentInstructor) ServiceManager.instance().getConsentInstructor();
                consentInstructor.setConsentToAllProviders( false );
                String filter = ServiceManager.instance().getGlobalData().getAdmobFilteringTag();
                if (filter != null) {
                    extras = new Bundle();
                    extras.putString("max_ad_content_rating", filter);
                }
                // Without consent for "admob-rv", non-personalized ads are requested via "npa" =
                // "1".
                if (!consentInstructor.shouldConsent("admob-rv")) {
                    if (extras == null) {
                        extras = new Bundle();
                    }

                    Log.v(TAG, "createAdRequest npa - 1");
                    extras.putString("npa", "1");
                }
                if( consentInstructor.isUAMode() ){
                    if (extras == null) {
                        extras = new Bundle();
                    }
                    Log.v(TAG, "createAdRequest tag_for_under_age_of_consent - true");
                    extras.putBoolean( "tag_for_under_age_of_consent",true );
                }

                if (extras != null) {
                    request.addNetworkExtrasBundle(AdMobAdapter.class, extras);
                }
                // The child-directed tag is set explicitly on every request, true or false.
                mAd.loadAd(mKey, request.tagForChildDirectedTreatment(tagForChildDirectedTreatment).build());

            }
        });
    }

    /*
     * is ad ready
     */
    @Override
    public boolean isAdReady() {
        // Also guards against being called before init, when mAd is still null.
        return mEnabled && mAd != null && mDelegate.isLoaded();
    }

    /*
     * show ad
     */
    @Override
    public boolean showAd() {
        // True means show() was posted to the UI thread, not that the ad has already appeared.
        boolean ret = false;
        if (isAdReady()) {
            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mAd.show();
                }
            });
            ret = true;
        }
        return ret;
    }

    @Override
    public void onResume(AppLifeCycleResumeState appLifeCycleResumeState) {
        // will be called via global app life cycle
    }

    @Override
    public void onPaused() {

    }


    @Override
    public String getName() {
        // Returns the display name "Admob", distinct from the "admob-rv" id used elsewhere.
        return "Admob";
    }

    @Override
    public String getAdNetwork() {
        return mAdNetwork;
    }

    public void storeAdNetworkMediationName() {
        // Called from the delegate's load callback, so the value reflects the adapter of the most
        // recently loaded ad.
        mAdNetwork = Utils.convertAdmobMedName(mAd.getMediationAdapterClassName());
    }
}
