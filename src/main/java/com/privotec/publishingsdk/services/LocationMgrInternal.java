package com.privotec.publishingsdk.services;

import com.privotec.publishingsdk.core.utils.LocationInternalDelegate;

/**
 * The game's pop-up locations. isLocationReady and show answer with the location's attributes,
 * 0 when it is not ready.
 */
public interface LocationMgrInternal {
    long isLocationReady(String location);

    /**
     * Answers as isLocationReady does, except that whether the SDK is ready does not count.
     */
    long isLocationReadyIgnorePsdkReadyness(String location);

    boolean isViewVisible();

    boolean isLocationConfigured(String location);

    /**
     * Answers 0 when nothing could be shown.
     */
    long show(String location);

    void enable(boolean enabled);

    void reportLocation(String location);

    void onPsdkReady();

    void onPsdkNotReady();

    void promotionPageWebViewParseResponse(String response);

    void promotionPageCloseWebView();

    LocationInternalDelegate promotionPageGetInternalDelegate();

    boolean isClosedByBackButton();

    void levelOfFirstPopupStatus(boolean enabled);

    void rewardedAdWasShown();
}
