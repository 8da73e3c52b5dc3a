/*
 * Static helpers that hold no state. They pick a banner size from the screen metrics, map AdMob
 * adapter class names to provider names, query the active network, hash strings to hex, bucket
 * numbers and convert org.json values. The three network checks share activeNetwork, so a network
 * that is present but not connected counts as none.
 */
package com.privotec.publishingsdk.core.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.util.DisplayMetrics;

import com.privotec.publishingsdk.services.PSDKConstants;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class Utils {

    public enum BannerSize {
        BannerSizeSmall,
        BannerSizeMedium,
        BannerSizeLarge,
    }

    /**
     * The largest banner whose width fits the screen's width, in dp, in the given orientation:
     * 728 for large, 468 for medium, else small.
     */
    public static BannerSize calculateBannerSize(Context context, String orientation) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        int longSide = Math.max(metrics.widthPixels, metrics.heightPixels);
        int shortSide = Math.min(metrics.widthPixels, metrics.heightPixels);
        // Any orientation other than "landscape", null included, uses the short side. Example:
        // 1080x1920 px at density 3 gives 360 dp in portrait, which is small, and 640 dp in
        // landscape, which is medium.
        float widthDp = ("landscape".equalsIgnoreCase(orientation) ? longSide : shortSide) / metrics.density;
        if (widthDp >= 728) return BannerSize.BannerSizeLarge;
        if (widthDp >= 468) return BannerSize.BannerSizeMedium;
        return BannerSize.BannerSizeSmall;
    }

    public static boolean isKindle() {
        return "Amazon".equalsIgnoreCase(Build.MANUFACTURER);
    }

    /**
     * The provider name of an AdMob mediation adapter class, such as "admob-applovin"; plain
     * "admob" for AdMob's own adapter or an unknown one.
     */
    public static String convertAdmobMedName(String mediationAdapterClassName) {
        // Null becomes an empty name, which matches no entry below and so yields plain ADMOB.
        String name = mediationAdapterClassName == null ? "" : mediationAdapterClassName.toLowerCase(Locale.US);
        String[][] networks = {
                {"facebook", PSDKConstants.Providers.ADMOB_MED_FACEBOOK},
                {"adcolony", PSDKConstants.Providers.ADMOB_MED_ADCOLONY},
                {"applovin", PSDKConstants.Providers.ADMOB_MED_APPLOVIN},
                {"ironsource", PSDKConstants.Providers.ADMOB_MED_IRONSOURCE},
                {"mopub", PSDKConstants.Providers.ADMOB_MED_MOPUB},
                {"unity", PSDKConstants.Providers.ADMOB_MED_UNITYADS},
        };
        // Matching is by substring in table order, and the first hit wins.
        for (String[] network : networks) {
            if (name.contains(network[0])) return network[1];
        }
        return PSDKConstants.Providers.ADMOB;
    }

    private static NetworkInfo activeNetwork(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        // A network that exists but isn't connected is treated the same as no network.
        return (info != null && info.isConnected()) ? info : null;
    }

    public static boolean isNetworkAvailable(Context context) {
        return activeNetwork(context) != null;
    }

    public static boolean isConnectedWifi(Context context) {
        NetworkInfo info = activeNetwork(context);
        return info != null && info.getType() == ConnectivityManager.TYPE_WIFI;
    }

    public static boolean isConnectedMobile(Context context) {
        NetworkInfo info = activeNetwork(context);
        return info != null && info.getType() == ConnectivityManager.TYPE_MOBILE;
    }

    public static boolean compareJsonArrays(JSONArray a, JSONArray b) {
        // Compares the serialized text, so element order matters, and two nulls count as equal.
        return a == null ? b == null : b != null && a.toString().equals(b.toString());
    }

    /**
     * Seconds since the epoch.
     */
    public static long now() {
        // Integer division drops the milliseconds.
        return System.currentTimeMillis() / 1000;
    }

    public static String md5(String s) {
        return digest("MD5", s);
    }

    public static String SHA256(String s) {
        return digest("SHA-256", s);
    }

    private static String digest(String algorithm, String s) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance(algorithm).digest(s.getBytes(StandardCharsets.UTF_8))) {
                // Two lowercase hex digits per byte, giving 32 characters for MD5 and 64 for
                // SHA-256.
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            // Returns null only when the platform lacks the algorithm.
            return null;
        }
    }

    /**
     * The first bucket that is not below the value, or the last bucket and "+" where the value is
     * above them all. For example, 7 in {1, 5, 10} gives "10" and 12 gives "10+".
     */
    public static String roundTo(int value, int[] buckets) {
        for (int bucket : buckets) {
            // Buckets are checked in array order, so they must ascend for the result to be the
            // smallest bucket that fits.
            if (value <= bucket) return Integer.toString(bucket);
        }
        // An empty bucket array throws ArrayIndexOutOfBoundsException here.
        return buckets[buckets.length - 1] + "+";
    }

    public static String[] mergeJSONArrayToStringArray(JSONArray a, JSONArray b) {
        List<String> merged = new ArrayList<>();
        for (JSONArray array : new JSONArray[]{a, b}) {
            // A null array is skipped, and elements that aren't strings are turned into their
            // text.
            for (int i = 0; array != null && i < array.length(); i++) {
                merged.add(array.optString(i));
            }
        }
        return merged.toArray(new String[0]);
    }

    /**
     * The object's top-level entries; nested objects and arrays stay org.json values.
     */
    public static Map<String, Object> jsonKeyValueToMap(JSONObject json) {
        Map<String, Object> map = new HashMap<>();
        Iterator<String> keys = json.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            // JSONObject.NULL values are stored as they are, and the HashMap keeps no key order.
            map.put(key, json.opt(key));
        }
        return map;
    }
}
