/*
 * Error codes the SDK passes around, each with a fixed readable text. PSDK_NO_ERROR is the
 * no-error case, and most of the others belong to the runtime config service.
 */
package com.privotec.publishingsdk.core;

public enum PublishingSDKErrors {
    PSDK_NO_ERROR("no error"),
    PSDK_CORE_BASE_ERROR("general error"),
    PSDK_INTERSTITIAL_SERVICE_OBSOLETE_ERROR("interstitial service is obsolete"),
    PSDK_LOCATIONMGR_SERVICE_IS_DISABLED_ERROR("location manager service is disabled"),
    PSDK_RUNTIME_CONFIG_NOT_INITIALIZED_ERROR("runtime config is not initialized"),
    PSDK_RUNTIME_CONFIG_DOWNLOADING_ERROR("runtime config is downloading"),
    PSDK_RUNTIME_CONFIG_INSTALLING_ERROR("runtime config is installing"),
    PSDK_RUNTIME_CONFIG_FAILED_TO_READ_LOCAL_VERSION_ERROR("runtime config failed to read the local version"),
    PSDK_RUNTIME_CONFIG_GLD_CONFIG_FILE_MISSING_KEY_ERROR("runtime config file is missing a key"),
    PSDK_RUNTIME_CONFIG_FAILED_TO_UNZIP_BUNDLE_ERROR("runtime config failed to unzip the bundle"),
    PSDK_RUNTIME_CONFIG_FAILED_TO_DOWNLOAD_BUNDLE_ERROR("runtime config failed to download the bundle"),
    PSDK_RUNTIME_CONFIG_UKNOWN_ERROR("runtime config unknown error");

    /**
     * Set once per constant; receivers such as LocationInternalDelegate.onLocationFailed get the
     * constant and can read this text.
     */
    private final String mDescription;

    PublishingSDKErrors(String description) {
        mDescription = description;
    }

    public String getDescription() {
        return mDescription;
    }
}
