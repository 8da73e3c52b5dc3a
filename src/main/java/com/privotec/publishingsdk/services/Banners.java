package com.privotec.publishingsdk.services;

/**
 * The banner ads that the game shows over its scene.
 */
public interface Banners {
    /**
     * This is the game's call. The SDK's own services use show(true).
     */
    boolean show();

    /**
     * forcedShow is passed by the SDK's own services when they bring the banner back.
     */
    boolean show(boolean forcedShow);

    void hide();

    boolean isShown();

    boolean isActive();

    boolean isAlignedToTop();

    boolean shouldScaleScene();

    boolean isBlockingViewNeeded();

    /**
     * The banner's height in dp.
     */
    float getAdHeight();
}
