package com.privotec.publishingsdk.core;

/**
 * The purchase reports that the purchase validation sends.
 */
public interface AnalyticsExt {
    /**
     * Called for purchases that the validation accepted.
     */
    void reportValidPurchase(String value, String currencyCode, String sku);

    void reportPurchaseStatus(String value, String currencyCode, String sku, String purchaseStatus);
}
