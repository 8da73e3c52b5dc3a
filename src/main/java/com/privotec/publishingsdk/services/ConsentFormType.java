package com.privotec.publishingsdk.services;

/**
 * The consent form the game must show: none, the consent form, or an age question before it.
 */
public enum ConsentFormType {
    /**
     * With NONE, ConsentManager records NE and the game shows no form.
     */
    NONE,
    CONSENT,
    AGE_AND_CONSENT,
}
