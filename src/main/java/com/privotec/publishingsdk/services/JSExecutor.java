package com.privotec.publishingsdk.services;

import org.json.JSONObject;

/**
 * Runs the functions of a script, such as the location rules.
 */
public interface JSExecutor {
    /**
     * The function's result as a JSONObject, or null when the script fails.
     */
    JSONObject execJSON(String jsCode, String functionName, Object[] args);
}
