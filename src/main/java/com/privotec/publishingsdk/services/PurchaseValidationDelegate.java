package com.privotec.publishingsdk.services;

/**
 * Hears once for each validateReceiptAndReport call whether the purchase counts as valid.
 */
public interface PurchaseValidationDelegate {
    void validationResponse(String price, String currency, String productId, boolean valid);
}
