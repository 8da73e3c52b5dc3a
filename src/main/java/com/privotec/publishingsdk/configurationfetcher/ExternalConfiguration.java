/*
 * Answers the external configuration service by looking up keys through a helper built over the
 * given configuration map under the "externalConfiguration" section, passing a default with each
 * lookup; the experiment group is read from the service manager's global data instead.
 */
package com.privotec.publishingsdk.configurationfetcher;

import com.privotec.publishingsdk.core.ServiceManager;
import com.privotec.publishingsdk.core.utils.ConfigurationFetcherHelper;
import com.privotec.publishingsdk.services.ExternalConfigurationService;

import java.util.Map;

public class ExternalConfiguration implements ExternalConfigurationService {
    private final ConfigurationFetcherHelper mConfigurationFetcherHelper;

    public ExternalConfiguration(Map<String, Object> configurations) {
        mConfigurationFetcherHelper = new ConfigurationFetcherHelper(configurations, "externalConfiguration");
    }

    @Override
    public boolean isRateMePopupEnabled() {
        // Passes true as the default, as the buy-me flag also does.
        return mConfigurationFetcherHelper.getBool("rateMePopupEnabled", true);
    }

    @Override
    public boolean isBuyMePopupEnabled() {
        return mConfigurationFetcherHelper.getBool("buyMePopupEnabled", true);
    }

    @Override
    public String getGooglePlayLicenceKey() {
        // Passes null as the default, so callers must handle a null key.
        return mConfigurationFetcherHelper.getString("googlePlayLicenceKey", null);
    }

    @Override
    public String getExperimentGroup() {
        String experimentGroup = ServiceManager.instance().getGlobalData().getExperiment().getGroup();
        // Stands in "NA" when no experiment group is set.
        if (experimentGroup == null) {
            experimentGroup = "NA";
        }
        return experimentGroup;
    }
}
