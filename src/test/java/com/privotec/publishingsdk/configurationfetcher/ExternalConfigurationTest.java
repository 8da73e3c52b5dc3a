/*
 * Checks that the external configuration service answers from the settings passed to startSdk.
 * Given values come back as set, an absent popup flag reads as enabled, and an absent licence key
 * reads as null. After a second start with empty settings the experiment group falls back to "NA",
 * so each start replaces the earlier settings.
 */
package com.privotec.publishingsdk.configurationfetcher;

import com.privotec.publishingsdk.GameHost;
import com.privotec.publishingsdk.core.ServiceManager;
import com.privotec.publishingsdk.services.ExternalConfigurationService;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class ExternalConfigurationTest extends GameHost {

    @Test
    public void externalConfigurationAnswersFromTheSettings() {
        startSdk("\"externalConfiguration\": {\"rateMePopupEnabled\": false}, \"experiment\": {\"group\": \"B\"}");
        ExternalConfigurationService external = ServiceManager.instance().getExternalConfiguration();
        assertFalse(external.isRateMePopupEnabled());
        assertTrue(external.isBuyMePopupEnabled());
        assertNull(external.getGooglePlayLicenceKey());
        assertEquals("B", external.getExperimentGroup());

        startSdk("");
        assertEquals("NA", ServiceManager.instance().getExternalConfiguration().getExperimentGroup());
    }
}
