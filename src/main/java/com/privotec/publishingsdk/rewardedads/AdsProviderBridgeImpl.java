/*
 * Abstract base for an ad provider bridge that turns a credential validity result into enable or
 * disable transitions, mirroring its flag onto mProviderDelegate and sending ready or not-ready
 * notices only if the subclass reports an ad is already loaded.
 */
package com.privotec.publishingsdk.rewardedads;

import com.privotec.publishingsdk.core.utils.ConfigurationFetcherHelper;

public abstract class AdsProviderBridgeImpl implements AdsProviderBridge {

    protected ProvidersDelegate mProviderDelegate;
    public String mName;
    public boolean mEnabled = false;

    /**
     * Acts only on a change of state, so repeated calls with the same validity send nothing.
     */
    public void update(boolean isValid, String providerName) {
        if (isValid && !mEnabled) {
            mProviderDelegate.mEnabled = true;
            if (internalIsAdReady()) {
                mProviderDelegate.mDelegate.adIsReady(providerName);
            }
            mEnabled = true;
        } else if (!isValid && mEnabled) {
            if (internalIsAdReady()) {
                mProviderDelegate.mDelegate.adIsNotReady(providerName);
            }
            mEnabled = false;
            mProviderDelegate.mEnabled = false;
        }
    }

    public abstract boolean internalIsAdReady();

    abstract public boolean validateCredentials(ConfigurationFetcherHelper configuration);

    @Override
    public String getAdNetwork() {
        return null;
    }
}
