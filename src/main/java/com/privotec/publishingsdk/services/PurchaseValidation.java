package com.privotec.publishingsdk.services;

/**
 * Checks a Google Play purchase with the validation server before the game hands out what was
 * bought.
 */
public interface PurchaseValidation {
    /**
     * The delegate gets back this price, currency and productId along with the result.
     */
    void validateReceiptAndReport(PurchaseValidationDelegate delegate, String purchaseToken, String price, String currency, String productId);
}
