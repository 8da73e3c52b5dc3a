/*
 * A placeholder source: it is never ready, shows and closes nothing, ignores locations, and never
 * reports a close by the Back button.
 */
package com.privotec.publishingsdk.monetization;

import com.privotec.publishingsdk.core.PublishingSDKAppInfo;

import java.util.Map;
import java.util.Set;

/**
 * The source "none": a location that shows nothing.
 */
public class None extends Source {

    public None(PublishingSDKAppInfo appInfo) {
        // The base constructor still reads the network state and registers the connectivity
        // receiver. Its connectionRestored call lands in the empty method below.
        super(appInfo);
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
}
