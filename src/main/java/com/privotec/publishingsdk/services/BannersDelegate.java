package com.privotec.publishingsdk.services;

/**
 * The game's listener for its banners.
 */
public interface BannersDelegate {
    /**
     * Told when the banner's settings change, apart from its showing and hiding.
     */
    void onBannerConfigurationUpdate();

    void onBannerShown();

    void onBannerHidden();

    void onBannerFailed();
}
