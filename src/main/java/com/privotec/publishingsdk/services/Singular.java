package com.privotec.publishingsdk.services;

/**
 * The Singular attribution service; its module is not part of this SDK.
 */
public interface Singular {
    void reportPurchase(String value, String currencyCode);
}
