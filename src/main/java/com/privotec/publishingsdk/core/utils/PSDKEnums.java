/*
 * Outcomes of a download: succeeded, file already present, or failed.
 */
package com.privotec.publishingsdk.core.utils;

public class PSDKEnums {
    public enum DownloadStatus {
        SUCCEEDED,
        ALREADY_EXISTS,
        FAILED,
    }
}
