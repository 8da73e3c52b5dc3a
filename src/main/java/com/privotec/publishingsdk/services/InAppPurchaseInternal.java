/*
 * Holds analytics parameters loaded before a purchase and logs them as a
 * "purchaseCampaignCompleteTransaction" event when the transaction succeeds and analytics exists.
 * The parameters are cleared after every completion, so each preload serves at most one
 * transaction.
 */
package com.privotec.publishingsdk.services;

import com.privotec.publishingsdk.core.ServiceManager;

import org.json.JSONObject;

public class InAppPurchaseInternal extends InAppPurchase {

    private static final String TAG = InAppPurchaseInternal.class.getSimpleName();

    protected  JSONObject preloadedPurchaseEventParams;

    public void preLoadPurchaseParams(JSONObject preloadedPurchaseEventParams) {
        this.preloadedPurchaseEventParams = preloadedPurchaseEventParams;
    }

    @Override
    public void purchaseCampaignCompleteTransaction(boolean success) {
        if (ServiceManager.instance().getAnalytics() != null && success && preloadedPurchaseEventParams != null) {
            ServiceManager.instance().getAnalytics().logEvent(2L,
                    "purchaseCampaignCompleteTransaction", preloadedPurchaseEventParams, false, true);
        }

        // Cleared even on failure or when nothing was logged, so stale parameters never attach to
        // a later purchase.
        preloadedPurchaseEventParams = null;
    }

}
