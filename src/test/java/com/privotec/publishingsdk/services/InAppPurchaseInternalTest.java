/*
 * Checks that purchaseCampaignCompleteTransaction logs its analytics record only after a
 * successful transaction, and only once: the failed call logs nothing, and the second success
 * after "spring" adds no record.
 */
package com.privotec.publishingsdk.services;

import com.privotec.publishingsdk.GameHost;
import com.privotec.publishingsdk.core.ServiceManager;

import java.util.List;

import org.json.JSONObject;
import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class InAppPurchaseInternalTest extends GameHost {

    @Test
    public void theCampaignEventIsLoggedOnceAndOnlyOnSuccess() throws Exception {
        serveConfiguration("{" + analyticsConfiguration("") + "}");
        startSdk("");
        InAppPurchaseInternal purchase = new InAppPurchaseInternal();
        purchase.preLoadPurchaseParams(new JSONObject().put("campaign", "failed"));
        purchase.purchaseCampaignCompleteTransaction(false);
        purchase.preLoadPurchaseParams(new JSONObject().put("campaign", "spring"));
        purchase.purchaseCampaignCompleteTransaction(true);
        purchase.purchaseCampaignCompleteTransaction(true);
        // The marker is logged last, so waiting for it lets the count below include the purchase
        // records logged before it.
        ServiceManager.instance().getAnalytics().logEvent(2L, "marker", null, false);

        awaitRecord("marker");
        List<JSONObject> logged = records("purchaseCampaignCompleteTransaction");
        assertEquals(1, logged.size());
        assertEquals("spring", logged.get(0).getJSONObject("params").getString("campaign"));
    }
}
