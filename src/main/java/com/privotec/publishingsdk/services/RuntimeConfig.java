package com.privotec.publishingsdk.services;

import com.privotec.publishingsdk.core.PublishingSDKErrors;

/**
 * The game's data bundle, which the SDK keeps at the version the remote configuration names.
 */
public interface RuntimeConfig {
    RuntimeConfigStatus getStatus();

    PublishingSDKErrors getPSDKLastError();

    /**
     * The path of the file in the installed bundle, or null where there is none.
     */
    String relativeToAbsolute(String filename);

    /**
     * The version installed or found up to date by the last run, or null before one.
     */
    String getGldVersion();
}
