/*
 * Values RuntimeConfig.getStatus reports for the data bundle's progress.
 */
package com.privotec.publishingsdk.services;

public enum RuntimeConfigStatus {
    NotInitialized,
    Initialized,
    Downloading,
    Installing,
    Done,
    Error,
    Aborted
}
