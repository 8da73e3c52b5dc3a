package com.privotec.publishingsdk.services;

import java.util.Locale;

/**
 * NE: consent not required; PA: personalized ads; NPA: non-personalized ads; UA: under age.
 */
public enum ConsentType {
    NE,
    PA,
    NPA,
    UA;

    /**
     * The mode named by the text, in any case, or null for an unknown one.
     */
    public static ConsentType fromString(String s) {
        for (ConsentType type : values()) {
            // The upper-casing uses Locale.US so the match does not depend on the device's locale.
            // For example, "npa" gives NPA. A null text matches nothing and answers null.
            if (type.name().equals(s == null ? null : s.toUpperCase(Locale.US))) {
                return type;
            }
        }
        return null;
    }
}
