package com.privotec.publishingsdk.core;

import org.json.JSONObject;

public interface Analytics {
    void logEvent(long target, String eventName, JSONObject params, boolean timeEvent, boolean internal);
}
