/*
 * Decides, for each ad provider key and the consent mode held by a ConsentManager, whether that
 * provider is blocked and whether it gets consent. It also pushes consent to provider bridge
 * classes by reflection. The constructor builds a lookup table once, mapping each lowercased
 * provider key to one action for each of the four modes NE, PA, NPA and UA. getAction reads that
 * table, and shouldBlock and shouldConsent build their answers on it. The other public methods
 * pass straight through to the ConsentManager, which owns the mode, the consent flag, the version
 * and the listeners.
 */
package com.privotec.publishingsdk.services;

import android.app.Activity;
import android.util.Log;

import com.privotec.publishingsdk.core.PublishingSDKAppInfo;
import com.privotec.publishingsdk.core.ServiceManager;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ConsentInstructor implements Consent {
    private static final String TAG = ConsentInstructor.class.getSimpleName();
    private static final String PROVIDER_UNITYADS = "unity-ads";
    private static final String PROVIDER_IRONSOURCE = "ironsource";
    private static final String PROVIDER_ADCOLONY = "adcolony";
    private static final String PROVIDER_APPLOVIN = "applovin";
    private static final String PROVIDER_ADMOB = "admob";
    private static final String PROVIDER_ADMOB_RV = "admob-rv";
    private static final String PROVIDER_APPLOVIN_RV = "applovin-rv";
    private static final String PROVIDER_MOPUB = "mopub";
    private static final String PROVIDER_MOPUB_RV = "mopub-rv";



    /**
     * Fully qualified class names looked up at run time in setConsentToAllProviders. Each is
     * expected to offer a static setConsent(Activity). A class absent from the build only prints a
     * stack trace and the loop moves on, so the list can name classes that are not packaged.
     */
    private static final String[] mProviderClassList = new String[] {
        "com.privotec.rewardedads.providers.adcolony.AdColonyBridge",

        "com.privotec.publishingsdk.adsproviders.applovin.AppLovinAdsProviders",
        "com.privotec.rewardedads.providers.applovin.ApplovinBridge",

        "com.privotec.publishingsdk.adsproviders.ironsourceadsproviders.IronSourceAdsProviders",

        "com.privotec.publishingsdk.adsproviders.mopub.MoPubAdsProviders",
        "com.privotec.rewardedads.providers.mopub.MoPubBridge",

        "com.privotec.rewardedads.providers.unityads.UnityAdsBridge",
    };

    /**
     * Keyed by lowercase provider string and valued by a per-mode action map; setupConsentTable
     * fills it once and only getAction reads it.
     */
    private HashMap<String, Map<ConsentType, Action>> mConsentTable;
    private ConsentManager mConsentManager;
    /**
     * Starts true so the first setConsentToAllProviders call distributes consent; that call clears
     * it, so later calls do nothing unless forceSetConsent is passed.
     */
    private boolean mShouldDistributeConsent;
    private PublishingSDKAppInfo mAppInfo;

    /**
     * BLOCK makes shouldBlock return true once consent exists; only CONSENT makes shouldConsent
     * return true, and DO_NOT_CONSENT differs from CONSENT only there.
     */
    public enum Action {
        BLOCK,
        CONSENT,
        DO_NOT_CONSENT,
    }


    public ConsentInstructor(final JSONObject cfg, final PublishingSDKAppInfo appInfo, ConsentManager consentManager) {
        mConsentManager = consentManager;
        mShouldDistributeConsent = true;
        mAppInfo = appInfo;
        setupConsentTable();
    }

    /**
     * Lowercases the key so lookups ignore case, and falls back to BLOCK for any key missing from
     * the table. For example, an unknown key "foo" gives BLOCK, while a listed key written in
     * capitals under mode NPA gives DO_NOT_CONSENT.
     */
    private Action getAction(String provider) {
        Action action = Action.BLOCK;

        provider = provider.toLowerCase();

        if (mConsentTable.containsKey(provider)) {
            Map<ConsentType, Action> entryMap = mConsentTable.get(provider);
            action = entryMap.get(mConsentManager.getConsentMode());
        }

        return action;
    }

    /**
     * Every listed key gets CONSENT under NE and PA and DO_NOT_CONSENT under NPA and UA, so no
     * listed key ever yields BLOCK. Several keys share one map instance, so editing a map changes
     * every key bound to it.
     */
    private void setupConsentTable() {
        mConsentTable = new HashMap<>();

        //Actions for providers.
        //     NE,                 PA,                     NPA,                UA
        Map<ConsentType, Action> fourActions = makeConsentMap(
                Action.CONSENT,     Action.CONSENT,         Action.DO_NOT_CONSENT,  Action.DO_NOT_CONSENT);

        Map<ConsentType, Action> twoActions = makeConsentMap(
                Action.CONSENT,     Action.BLOCK,              Action.BLOCK,            Action.BLOCK);

        mConsentTable.put(PROVIDER_ADCOLONY, fourActions);

        // set the same action for consent providers in 'mopub' and 'mopub-rv'
        Map<ConsentType, Action> actions = makeConsentMap(
            Action.CONSENT,     Action.CONSENT,         Action.DO_NOT_CONSENT,  Action.DO_NOT_CONSENT);
        mConsentTable.put(PROVIDER_MOPUB_RV, actions);
        mConsentTable.put(PROVIDER_MOPUB, actions);

        mConsentTable.put(PROVIDER_ADMOB, fourActions);
        mConsentTable.put(PROVIDER_ADMOB_RV, fourActions);
        mConsentTable.put(PROVIDER_APPLOVIN, fourActions);
        mConsentTable.put(PROVIDER_APPLOVIN_RV, fourActions);
        mConsentTable.put(PROVIDER_IRONSOURCE, fourActions);
        mConsentTable.put(PROVIDER_UNITYADS, fourActions);
    }

    /**
     * Arguments are taken by position in the order NE, PA, NPA, UA, each paired with the
     * ConsentType at the same index; passing them in another order silently remaps the modes.
     */
    private Map<ConsentType, Action> makeConsentMap(final Action ne, final Action pa, final Action npa, final Action ua) {
        Map<ConsentType, Action> map = new HashMap<>();
        ConsentType[] order = new ConsentType[] {ConsentType.NE, ConsentType.PA, ConsentType.NPA, ConsentType.UA};
        int index = 0;
        for (Action arg : new Action[] {ne, pa, npa, ua}){
            map.put(order[index++], arg);
        }
        return map;
    }


    /**
     * Returns true whenever the manager has no consent yet, whatever the provider. Once consent
     * exists, only keys whose action is BLOCK are blocked, which with the current table means
     * unlisted keys. Example: with consent and mode PA, a listed key gives CONSENT and so false,
     * while "foo" gives true. provider must be non-null because it is lowercased.
     */
    public boolean shouldBlock(final String provider) {
        boolean shouldBlock = true;

        if (!mConsentManager.hasConsent()) {
            shouldBlock = true;
        } else {
            shouldBlock = getAction(provider) == Action.BLOCK;
        }

        Log.v(TAG, "shouldBlock for provider: " + provider.toLowerCase() + " shouldBlock: " + shouldBlock + " consent mode: " + mConsentManager.getConsentMode().toString());

        return shouldBlock;
    }



    /**
     * True only when the action is CONSENT, so modes NPA and UA and all unlisted keys give false.
     * Each call also logs a "forwardConsentMode" analytics event with the key, whether the mode is
     * anything but NE, whether it is UA, and the result. A JSON failure skips the event but does
     * not change the return value.
     */
    public boolean shouldConsent(final String provider) {
        boolean consent = getAction(provider) == Action.CONSENT;

        Log.v(TAG, "getConsent for provider: " + provider.toLowerCase() + " consent: " + consent + " consent mode: " + mConsentManager.getConsentMode().toString());

        try {
            JSONObject values = new JSONObject();
            values.put("adNetwork", provider);
            values.put("isConsentRequired", mConsentManager.getConsentMode() != ConsentType.NE);
            values.put("isUnderAge", mConsentManager.getConsentMode() == ConsentType.UA);
            values.put("requestPersonalizedAds", consent);
            ServiceManager.instance().getAnalytics().logEvent(2L, "forwardConsentMode", values, false, true);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return consent;
    }

    public void setConsentToAllProviders(final boolean forceSetConsent) {
        // The flag is cleared before the loop, so a run in which every lookup fails is still not
        // retried unless forced.
        if (mShouldDistributeConsent || forceSetConsent) {
            mShouldDistributeConsent = false;
            for (String providerClassName : mProviderClassList) {
                try {
                    Class provider = Class.forName(providerClassName);

                    if (provider != null) {
                        Method setConsentMethod = provider.getMethod("setConsent", Activity.class);

                        // Invoked with a null receiver, so setConsent must be static; it is handed
                        // the current Activity from mAppInfo.
                        setConsentMethod.invoke(null, mAppInfo.getActivity());
                    }
                } catch (ClassNotFoundException e) {
                    e.printStackTrace();
                } catch (NoSuchMethodException e) {
                    e.printStackTrace();
                } catch (IllegalAccessException e) {
                    e.printStackTrace();
                } catch (InvocationTargetException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    public void manageConsent() {
        mConsentManager.manageConsent();
    }

    public boolean isUAMode() {
        return mConsentManager.getConsentMode() == ConsentType.UA;
    }

    /**
     * True for every mode except NE.
     */
    public boolean isInEU() {
        return mConsentManager.getConsentMode() != ConsentType.NE;
    }

    public boolean recievedConsent() {
        return mConsentManager.hasConsent();
    }

    public void registerToConsentStatus(final ConsentManager.ConsentListener consentListener) {
        mConsentManager.addListener(consentListener);
    }

    @Override
    public void setConsent(ConsentType consentType) {
        mConsentManager.setConsent(consentType);
    }

    @Override
    public void forgetUser() {
        mConsentManager.forgetUser();
    }

    @Override
    public void showPrivacySettings() {
        mConsentManager.showPrivacySettings();
    }

    /**
     * Converts the string with ConsentType.fromString and passes the manager whatever that
     * conversion returns.
     */
    public void setConsent(final String consentTypeStr) {
        ConsentType consentType = ConsentType.fromString(consentTypeStr);
        mConsentManager.setConsent(consentType);
    }

    @Override
    public ConsentType getConsent() {
        return mConsentManager.getConsentMode();
    }

    public String getConsentStr() {
        return getConsent().toString();
    }
    public String getConsentVersion()
    {
        return mConsentManager.getConsentVersion();
    }

    @Override
    public boolean isPrivacyWebViewDisplayed() {
        return mConsentManager.isPrivacyWebViewDisplayed();
    }
}
