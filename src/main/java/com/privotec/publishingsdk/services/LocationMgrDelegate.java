package com.privotec.publishingsdk.services;

import com.privotec.publishingsdk.core.PublishingSDKErrors;

/**
 * The game's listener for its pop-up locations; attributes are those that
 * LocationMgrInternal.isLocationReady answers.
 */
public interface LocationMgrDelegate {
    void onLocationLoaded(String location, long attributes);

    /**
     * Carries an error in place of the location's attributes.
     */
    void onLocationFailed(String location, PublishingSDKErrors error);

    void onShown(String location, long attributes);

    void onShowFailed(String location, long attributes);

    void onClosed(String location, long attributes);
}
