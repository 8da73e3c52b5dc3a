/*
 * Combines readiness reports from several rewarded-ad providers into one app-facing ready or
 * not-ready signal, and relays show, close and reward callbacks to the app delegate while logging
 * analytics events. The per-provider status and enabled maps and the combined status are static,
 * so every instance shares them. The combined status is ready when some provider is both ready and
 * enabled, and the app hears ready only if connectivity is also up. A UUID made on each ready
 * report tags that provider's later view, reward and completion events.
 */
package com.privotec.publishingsdk.rewardedads;

import android.util.Log;

import com.privotec.publishingsdk.core.Analytics;
import com.privotec.publishingsdk.core.ServiceManager;
import com.privotec.publishingsdk.services.RewardedAdsDelegate;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class AdsProviderDelegate {

    private static final String TAG = AdsProviderDelegate.class.getSimpleName();

    /**
     * calculateStatus treats this unknown value the same as not ready.
     */
    private static final Integer StatusUnknown = -1; // no adIsReady/adIsNotReady was called
    private static final Integer StatusNotReady = 0;
    private static final Integer StatusReady = 1;

    /**
     * Static maps keyed by provider name; the constructor creates them only when they are still
     * null, so later instances see earlier registrations.
     */
    private static Map<String, Integer> mProvidersStatus = null;
    private static Map<String, Boolean> mProviderEnabledState = null;
    /**
     * Holds the last combined status without connectivity folded in; it starts unknown and
     * calculateStatus never returns -1, so the first notifyReady call always notifies the app.
     */
    private static Integer mStatus = StatusUnknown;
    private RewardedAdsDelegate mRewardedAdsDelegate;
    private String mAdNetwork;
    /**
     * Per-instance counts that feed the Times Per Session analytics field.
     */
    private int viewCounter = 0;
    private int rewardCounter = 0;
    private RewardedAdsServiceImpl mRewardedAdsServiceImpl;
    private boolean mBannerWasShown;
    /**
     * Provider name mapped to the UUID made on that provider's latest ready report.
     */
    private Map<String, String> mAdIds;
    private boolean isAdPlaying = false;

    private boolean mConnectivity;


    public AdsProviderDelegate(RewardedAdsServiceImpl rewardedAdsServiceImpl, RewardedAdsDelegate delegate, boolean connectivity) {
        assert delegate != null;

        mRewardedAdsDelegate = delegate;
        mRewardedAdsServiceImpl = rewardedAdsServiceImpl;

        if (mProvidersStatus == null) {
            mProvidersStatus = new HashMap<String, Integer>();
        }

        if (mProviderEnabledState == null) {
            mProviderEnabledState = new HashMap<String, Boolean>();
        }

        mConnectivity = connectivity;
        mBannerWasShown = false;
        mAdIds = new HashMap<>();
    }

    /**
     * Changing whether a provider counts toward readiness triggers an immediate recompute of the
     * combined status.
     */
    public void setProviderEnableState(boolean enableState, String providerName) {
        mProviderEnabledState.put(providerName, enableState);
        notifyReady(providerName);
    }

    /**
     * Sends a signal only when the combined status is ready: losing connectivity reports not
     * ready, but mStatus stays ready, so regaining connectivity reports ready again without a
     * provider event.
     */
    public void updateConnectivityStatus(boolean connectivity) {
        mConnectivity = connectivity;
        if (mStatus.intValue() == StatusReady.intValue()) {
            if (mConnectivity) {
                mRewardedAdsDelegate.adIsReady();
            } else {
                mRewardedAdsDelegate.adIsNotReady();
            }
        }
    }

    public void updateBannersWasShownStatus(boolean isShown) {
        mBannerWasShown = isShown;
    }

    public void registerProvider(String providerName) {
        // Registering, or registering again, resets the provider to unknown but does not recompute
        // the combined status.
        mProvidersStatus.put(providerName, StatusUnknown);
        Log.d(TAG, "Register provider : " + providerName);
    }

    public void adIsReady(String providerName) {
        // Logging runs first, so the UUID made by logAdIsReady is stored before any later event
        // for this provider reads it.
        logAdIsReady(providerName, true);
        mProvidersStatus.put(providerName, StatusReady);
        notifyReady(providerName);
    }

    public void adIsNotReady(String providerName) {
        logAdIsReady(providerName, false);
        mProvidersStatus.put(providerName, StatusNotReady);
        notifyReady(providerName);
    }

    /**
     * When adNetwork is non-null it replaces the provider name in the view event's adProvider
     * field.
     */
    public void adWillShow(String providerName, String adNetwork) {

        mAdNetwork = adNetwork;

        isAdPlaying = true;

        if (mRewardedAdsServiceImpl != null) {
            mRewardedAdsServiceImpl.setShowInProcess(false);
        }

        mRewardedAdsDelegate.adWillShow();
        logAnalyticsForProvider(providerName, false);

        Log.d(TAG, providerName + " notification : Ad will show");
    }

    public void adWillShow(String providerName) {
        adWillShow(providerName, null);
    }

    public void adDidClose(String providerName) {
        // The location manager, the show-in-process flag and the completion analytics are updated
        // before the app delegate hears the close.
        if (ServiceManager.instance().getLocationMgr() != null) {
            ServiceManager.instance().getLocationMgr().rewardedAdWasShown();
        }

        if (mRewardedAdsServiceImpl != null) {
            mRewardedAdsServiceImpl.setShowInProcess(false);
        }

        logAdEvent("Rewarded Ads Complete View", providerName);
        
        try {
            // Only the provider short name varies in this payload; every other field is a fixed
            // value.
            JSONObject jsonObject = new JSONObject();

            jsonObject.put("adClicked", false);
            jsonObject.put("adEcpm", 0);
            jsonObject.put("adLeftApplication", false);
            jsonObject.put("adProvider", shortName(providerName));
            jsonObject.put("adProviderVersion", "NA");
            jsonObject.put("adSdkVersion", "NA");
            jsonObject.put("adType", "REWARDED_VIDEO");
            jsonObject.put("adStatus", "NA");
            jsonObject.put("platform", "ANDROID");
            
            if (ServiceManager.instance().getAnalytics() != null) {
                ServiceManager.instance().getAnalytics().logEvent(4L, "adClosed", jsonObject, false, true);
            }
        } catch (JSONException e) {
            Log.e(TAG, "failed to create complexEvent to log rewarded video onShow. exception -" + e.toString());
        }

        mRewardedAdsDelegate.adDidClose();
        isAdPlaying = false;

        Log.d(TAG, providerName + " notification : Ad did close");

        // Banners are shown again only if updateBannersWasShownStatus last recorded them as shown.
        if (mBannerWasShown) {
            if (ServiceManager.instance().getBanners() != null) {
                ServiceManager.instance().getBanners().show(true);
            }
        }
    }

    /**
     * Lowercases and cuts at the first hyphen, so "Foo-Bar" becomes "foo"; a name with no hyphen
     * is only lowercased.
     */
    private String shortName(String providerName) {
        String shortName = providerName.toLowerCase();
        int findPos = shortName.indexOf("-");
        if (findPos != -1){
            shortName = shortName.substring(0, findPos);
        }

        return shortName;
    }

    public void adShouldReward(String providerName) {
        mRewardedAdsDelegate.adShouldReward();
        logAnalyticsForProvider(providerName, true);
        Log.d(TAG, providerName + " notification : Ad should reward");
    }

    public void adShouldNotReward(String providerName) {
        mRewardedAdsDelegate.adShouldNotReward();
        Log.d(TAG, providerName + " notification : Ad should not reward");
    }

    public boolean isAdPlaying() {
        return isAdPlaying;
    }

    /**
     * Compares the recomputed status with mStatus and tells the app only when they differ, so
     * reports that change nothing stay silent.
     */
    private void notifyReady(String providerName) {
        Integer status = calculateStatus();
        if (status.intValue() != mStatus.intValue()) {
            logAdIsReadyToApp(status.intValue() == StatusReady.intValue() && mConnectivity);
            mStatus = status;
            // A ready combined status still reaches the app as not ready while connectivity is
            // off.
            if (mStatus.intValue() == StatusReady.intValue() && mConnectivity) {
                mRewardedAdsDelegate.adIsReady();
            } else {
                mRewardedAdsDelegate.adIsNotReady();
            }

            Log.d(TAG, providerName + " notification : Ad is " + (mStatus.intValue() == StatusReady.intValue() ? "" : "not ") + "Ready");
        }
    }

    private Integer calculateStatus() {
        // Returns ready on the first provider that is both ready and enabled, so map order does
        // not matter; a ready provider needs an enabled entry, because the Boolean is unboxed.
        for (String providerName : mProvidersStatus.keySet()) {
            Integer status = mProvidersStatus.get(providerName);
            Boolean providerEnabledStatus = mProviderEnabledState.get(providerName);
            if (status.intValue() == StatusReady.intValue() && providerEnabledStatus) {
                return StatusReady;
            }
        }

        return StatusNotReady;
    }

    private void logAnalyticsForProvider(String providerName, boolean isReward) {
        if (ServiceManager.instance().getAnalytics() != null) {
            String event = isReward ? "Rewarded Ads Reward Achieved" : "Rewarded Ads View";

            // Each call bumps its own counter before use; counter 9 logs "9", while 10 and above
            // log "10+".
            int counter = isReward ? ++rewardCounter : ++viewCounter;
            String times = counter >= 10 ? "10+" : Integer.toString(counter);

            try {
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("Ad Provider", providerName);
                jsonObject.put("Times Per Session", times);
                // Falls back to "NA" when no ready report has given this provider an ID.
                jsonObject.put("Unique Ad ID", mAdIds.get(providerName) != null ? mAdIds.get(providerName) : "NA");
                if (!isReward) {
                    jsonObject.put("adProvider", mAdNetwork != null ? mAdNetwork : providerName);
                }
                ServiceManager.instance().getAnalytics().logEvent(2L, event, jsonObject, false, true);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            Log.d(TAG, "Log Analytics Event :: " + event + " Ad Provider=" + providerName + " Times Per Session=" + times);
        }
    }
    
    /**
     * Sends nothing when analytics is unavailable; the payload carries the provider and its
     * current ad ID.
     */
    private void logAdEvent(String event, String providerName) {
        Analytics analytics = ServiceManager.instance().getAnalytics();

        try {
            if (analytics != null) {
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("Ad Provider", providerName);
                jsonObject.put("Unique Ad ID", mAdIds.get(providerName) != null ? mAdIds.get(providerName) : "NA");
                analytics.logEvent(3L, event, jsonObject, false, true);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void logAdIsReady(String providerName, boolean isAdReady) {
        if (ServiceManager.instance() != null && ServiceManager.instance().getAnalytics() != null) {
            try {
                JSONObject jsonObject = new JSONObject();
                
                // Only a ready report makes a new UUID; a not-ready report keeps the previous ID
                // in mAdIds and puts no ID in its own payload.
                if (isAdReady) {
                    String adId = UUID.randomUUID().toString();
                    mAdIds.put(providerName, adId);
                    jsonObject.put("Unique Ad ID", adId);
                }

                jsonObject.put("Ad Provider", providerName);
                jsonObject.put("Ad Is Ready", isAdReady);

                ServiceManager.instance().getAnalytics().logEvent(3L,
                        "Rewarded Ads Ad Is Ready", jsonObject, false, true);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Logs the app-facing readiness change with no payload.
     */
    private void logAdIsReadyToApp(boolean isReady) {
        if (ServiceManager.instance().getAnalytics() != null) {
            String event = isReady ? "Application ad is ready" : "Application ad is not ready";
            ServiceManager.instance().getAnalytics().logEvent(3L,
                    event, null, false, true);
        }
    }
}
