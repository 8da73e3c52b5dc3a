package com.privotec.publishingsdk.services;

public interface Logger {
    /**
     * Level 1 is an error, 2 a warning; higher levels are less severe.
     */
    void log(String tag, String message, int level);
}
