package com.privotec.publishingsdk.core.utils;

import com.privotec.publishingsdk.core.PublishingSDKErrors;

/**
 * How a pop-up source reports each of its locations; ownerContext is the reporting service.
 */
public interface LocationInternalDelegate {
    /**
     * Each callback names its location, so one delegate can follow several locations and sources
     * at once.
     */
    void onLocationLoaded(String location, Object ownerContext);

    void onLocationFailed(String location, PublishingSDKErrors error, Object ownerContext);

    void onShown(String location, Object ownerContext);

    void onShowFailed(String location, Object ownerContext);

    void onClosed(String location, Object ownerContext);

    void onClicked(String location, Object ownerContext);
}
