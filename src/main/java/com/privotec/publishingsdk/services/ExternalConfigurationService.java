/*
 * Reports pop-up switches, the Play licence key and the experiment group.
 */
package com.privotec.publishingsdk.services;

public interface ExternalConfigurationService {
    boolean isRateMePopupEnabled();

    boolean isBuyMePopupEnabled();

    String getGooglePlayLicenceKey();

    String getExperimentGroup();
}
