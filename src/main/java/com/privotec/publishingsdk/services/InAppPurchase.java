package com.privotec.publishingsdk.services;

/**
 * The game's report of the end of an in-app purchase made from a purchase campaign.
 */
public abstract class InAppPurchase {
    public abstract void purchaseCampaignCompleteTransaction(boolean success);
}
