package com.privotec.publishingsdk.monetization.promotionpage;

import com.privotec.publishingsdk.core.PublishingSDKAppInfo;
import com.privotec.publishingsdk.core.PublishingSDKErrors;
import com.privotec.publishingsdk.core.utils.LocationInternalDelegate;
import com.privotec.publishingsdk.monetization.Source;

import java.util.Map;
import java.util.Set;

/**
 * The source "promotionPage".
 */
public class PromotionPageImpl extends Source implements LocationInternalDelegate {

    public PromotionPageImpl(PublishingSDKAppInfo appInfo) {
        super(appInfo);
    }

    public void webViewParseResponse(String response) {
    }

    public void webViewClose() {
    }

    @Override
    public boolean isLocationReady(String location) {
        return false;
    }

    @Override
    public boolean show(String location) {
        return false;
    }

    @Override
    public void setLocations(Map<String, Set<String>> locations) {
    }

    @Override
    public void clearLocations() {
    }

    @Override
    public boolean close() {
        return false;
    }

    @Override
    public boolean isClosedByBackButton() {
        return false;
    }

    @Override
    public void connectionRestored() {
    }

    @Override
    public void onLocationLoaded(String location, Object ownerContext) {
    }

    @Override
    public void onLocationFailed(String location, PublishingSDKErrors error, Object ownerContext) {
    }

    @Override
    public void onShown(String location, Object ownerContext) {
    }

    @Override
    public void onShowFailed(String location, Object ownerContext) {
    }

    @Override
    public void onClosed(String location, Object ownerContext) {
    }

    @Override
    public void onClicked(String location, Object ownerContext) {
    }
}
