package com.privotec.publishingsdk.services;

/**
 * Handed to each analytics agent when it is created.
 */
public interface AnalyticsDelegate {
}
