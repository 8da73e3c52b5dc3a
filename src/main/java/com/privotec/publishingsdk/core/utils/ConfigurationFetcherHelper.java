package com.privotec.publishingsdk.core.utils;

import com.privotec.publishingsdk.core.ServiceManager;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Typed reads of one configuration. With a null key it reads the map or JSON it is given. With a
 * section key it reads that section of the live remote configuration, and for a value the remote
 * section lacks, that section of what it was given. With TOP_LEVEL it reads the remote
 * configuration's own values, then what it was given.
 */
public class ConfigurationFetcherHelper {
    public static final String TOP_LEVEL = "";
    private final JSONObject mLocal;
    private final String mKey;

    public ConfigurationFetcherHelper(Map<String, Object> config, String key) {
        this(config == null ? null : new JSONObject(config), key);
    }

    public ConfigurationFetcherHelper(JSONObject json, String key) {
        mKey = key;
        JSONObject local = json;
        // With a null key or TOP_LEVEL, the whole given JSON is the local configuration. A section
        // that is not an object, a map or JSON text leaves it empty.
        if (key != null && !key.equals(TOP_LEVEL) && json != null) {
            local = asJSONObject(json.opt(key));
        }
        mLocal = local == null ? new JSONObject() : local;
    }

    private Map<String, Object> remoteSection() {
        ServiceManager serviceManager = ServiceManager.instance();
        // A helper with a null key, such as one from getHelper, never reads remote values; before
        // start, every helper reads only local ones.
        if (mKey == null || serviceManager == null || serviceManager.getConfigurationFetcher() == null) {
            return null;
        }
        return serviceManager.getConfigurationFetcher().getDictionary(mKey);
    }

    private Object get(String name) {
        Map<String, Object> remote = remoteSection();
        Object value = remote == null ? null : remote.get(name);
        // For TOP_LEVEL, the fetcher's string value replaces the section lookup, so top-level
        // remote values arrive as text and the typed getters parse them.
        if (TOP_LEVEL.equals(mKey) && ServiceManager.instance() != null && ServiceManager.instance().getConfigurationFetcher() != null) {
            value = ServiceManager.instance().getConfigurationFetcher().getString(name);
        }
        // A JSON null in the remote configuration counts as missing, so the local value is used
        // instead.
        if (value == null || value == JSONObject.NULL) {
            value = mLocal.opt(name);
        }
        return value == JSONObject.NULL ? null : value;
    }

    public boolean getBool(String key, boolean defaultValue) {
        Object value = get(key);
        if (value instanceof Boolean) return (Boolean) value;
        // Any text other than "true" in any case gives false, not the default. Values of other
        // types give the default.
        if (value instanceof String) return Boolean.parseBoolean((String) value);
        return defaultValue;
    }

    public int getInt(String key, int defaultValue) {
        Number value = getNumber(key);
        // intValue truncates toward zero, so "-2.5" gives -2.
        return value == null ? defaultValue : value.intValue();
    }

    public long getLong(String key, long defaultValue) {
        Number value = getNumber(key);
        return value == null ? defaultValue : value.longValue();
    }

    public float getFloat(String key, float defaultValue) {
        Number value = getNumber(key);
        return value == null ? defaultValue : value.floatValue();
    }

    private Number getNumber(String key) {
        Object value = get(key);
        if (value instanceof Number) return (Number) value;
        try {
            // Numeric text is parsed as a double, so "3.9" read with getInt gives 3, and "abc"
            // gives the default.
            return value instanceof String ? Double.valueOf((String) value) : null;
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /**
     * Any value as text; an object or array comes as its JSON text.
     */
    public String getString(String key) {
        return getString(key, null);
    }

    public String getString(String key, String defaultValue) {
        Object value = get(key);
        // Any type is turned into text, so true gives "true" and 5 gives "5".
        return value == null ? defaultValue : value.toString();
    }

    public JSONArray getJSONArray(String key) {
        Object value = get(key);
        if (value instanceof JSONArray) return (JSONArray) value;
        try {
            return value instanceof String ? new JSONArray((String) value) : null;
        } catch (JSONException e) {
            return null;
        }
    }

    public JSONObject getJSONObject(String key) {
        return asJSONObject(get(key));
    }

    /**
     * The whole configuration: the remote section where there is one, else what was given.
     */
    public JSONObject getJSONObject() {
        Map<String, Object> remote = remoteSection();
        // The remote section comes as a new object. The local object itself is returned, not a
        // copy, so changing it changes what later reads see.
        return remote == null ? mLocal : new JSONObject(remote);
    }

    /**
     * A helper for the nested object under the key, or null where there is none.
     */
    public ConfigurationFetcherHelper getHelper(String key) {
        JSONObject json = getJSONObject(key);
        // The nested helper has no key, so it reads only this copy and never the remote
        // configuration again.
        return json == null ? null : new ConfigurationFetcherHelper(json, null);
    }

    private static JSONObject asJSONObject(Object value) {
        if (value instanceof JSONObject) return (JSONObject) value;
        // Accepts a Map as found in the settings map, as well as JSON text.
        if (value instanceof Map) return new JSONObject((Map) value);
        try {
            return value instanceof String ? new JSONObject((String) value) : null;
        } catch (JSONException e) {
            return null;
        }
    }
}
