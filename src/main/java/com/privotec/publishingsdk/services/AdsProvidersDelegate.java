/*
 * Gets a banner request's outcome and taps back from AdsProviders.
 */
package com.privotec.publishingsdk.services;

public interface AdsProvidersDelegate {
    void requestCompleted();

    void requestFailed();

    void bannerTapped();
}
