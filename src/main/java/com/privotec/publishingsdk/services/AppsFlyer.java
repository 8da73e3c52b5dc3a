package com.privotec.publishingsdk.services;

/**
 * The AppsFlyer attribution service; its module is not part of this SDK.
 */
public interface AppsFlyer {
    /**
     * The value is the amount as text, in the given currency code.
     */
    void reportPurchase(String value, String currencyCode);
}
