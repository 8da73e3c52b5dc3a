package com.privotec.publishingsdk.banners;

/**
 * Called by BannersConfiguration after every fetch, whether or not it succeeded.
 */
public interface BannersConfigurationDelegate {
    /**
     * Called after each configuration fetch.
     */
    void onConfigurationUpdate();
}
