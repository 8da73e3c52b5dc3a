package com.privotec.publishingsdk.banners;

/**
 * How each banner service of the waterfall reports its request.
 */
public interface BannersInternalDelegate {
    /**
     * Each service passes itself, so the receiver knows which step of the waterfall answered.
     */
    void onBannerReady(AdsService adsService);

    void onBannerFailed(AdsService adsService);
}
