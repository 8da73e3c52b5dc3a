/*
 * Sets, reads and forgets consent, and shows or reports the privacy page.
 */
package com.privotec.publishingsdk.services;

public interface Consent {
    void setConsent(ConsentType consentType);

    void forgetUser();

    void showPrivacySettings();

    ConsentType getConsent();

    boolean isPrivacyWebViewDisplayed();
}
