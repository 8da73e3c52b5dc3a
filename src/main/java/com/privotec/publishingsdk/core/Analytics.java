package com.privotec.publishingsdk.core;

import java.util.Map;

import org.json.JSONObject;

/**
 * Where the game and the services log their events. The target's bits choose the agents: 2 for
 * TT Analytics, 4 for DeltaDNA.
 */
public interface Analytics {
    /**
     * Bits combine: a target of 6 goes to both TT Analytics and DeltaDNA.
     */
    void logEvent(long target, String eventName, JSONObject params, boolean timeEvent);

    void logEvent(long target, String eventName, JSONObject params, boolean timeEvent, boolean internal);

    /**
     * Parameters come as strings.
     */
    void logEvent(String eventName, Map<String, String> valParams, boolean timeEvent);

    /**
     * Ends a timed event; params is a JSONObject, a Map or null.
     */
    void endLogEvent(String eventName, Object params);

    void logComplexEvent(String eventName, JSONObject params);

    boolean requestEngagement(String decisionPoint, JSONObject parameters);

    void reportPurchase(String value, String currencyCode, String sku);

    String getCustomerUserId();

    void addExtras(JSONObject extras);

    void removeExtras(String keyString);

    void reportAttributionEvent(Map<String, String> attributionData);

    void forgetUser();
}
