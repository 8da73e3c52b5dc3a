package com.privotec.publishingsdk.rewardedads;

/**
 * The base of a provider's listener: it reports to the service's AdsProviderDelegate, and
 * follows whether its bridge is enabled.
 */
public class ProvidersDelegate {
    protected AdsProviderDelegate mDelegate;
    /**
     * Starts false and stays so until a subclass sets it.
     */
    protected boolean mEnabled;
}
