/*
 * Public string keys naming ad providers, read as PSDKConstants.Providers.X. The plain keys and
 * their "-rv" variants match entries in the consent table. The constants with MED_ in their names
 * do not, so getAction treats them as unlisted and returns BLOCK.
 */
package com.privotec.publishingsdk.services;

public class PSDKConstants {
    /**
     * Non-static inner class used as a namespace; its fields are compile-time constants, so
     * callers read them without any instance.
     */
    public class Providers {
        public static final String ADMOB = "admob";
        public static final String ADMOB_RV = "admob-rv";
        public static final String ADMOB_MED_FACEBOOK = "admob-facebook";
        public static final String ADCOLONY = "adcolony";
        public static final String ADMOB_MED_ADCOLONY = "admob-adcolony";
        public static final String APPLOVIN = "applovin";
        public static final String APPLOVIN_RV = "applovin-rv";
        public static final String ADMOB_MED_APPLOVIN = "admob-applovin";
        public static final String IRON_SOURCE = "ironsource";
        public static final String ADMOB_MED_IRONSOURCE = "admob-ironsource";
        public static final String MOPUB = "mopub";
        public static final String MOPUB_RV = "mopub-rv";
        public static final String ADMOB_MED_MOPUB = "admob-mopub";
        public static final String UNITYADS = "unity-ads";
        public static final String ADMOB_MED_UNITYADS = "admob-unityads";

    }
}
