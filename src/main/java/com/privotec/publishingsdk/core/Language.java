/*
 * Callback through which an implementer receives a language code string.
 */
package com.privotec.publishingsdk.core;

public interface Language {
    void setLanguage(String language);
}
