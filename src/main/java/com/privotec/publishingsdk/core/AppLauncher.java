package com.privotec.publishingsdk.core;

import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.util.Log;
import android.webkit.WebView;

import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;

/**
 * Opens an app or its store page, either by launching an installed app, following a given link, or
 * building a store URL from the package name.
 */
public class AppLauncher {

    private static final String GOOGLE_PREFIX = "https://play.google.com/store/apps/details?id=";
    private static final String AMAZON_PREFIX = "http://www.amazon.com/gp/mas/dl/android?p=";
    private static final String TAG = AppLauncher.class.getSimpleName();

    public void OpenAppImpl(String store, final String appName, String url, Context context) {
        // With neither a package name nor a link, only the Google store is supported, and it opens
        // this app's own store page.
        if (appName == null && url == null) {
            // No 'appName' was provided to find the game in the store, fallback to send to the store
            if (context == null || store == null || ! store.equals("google")) {
                Log.e(TAG, "Rate us call failed - context is " + ((context != null) ? ("not null") : ("null")) + ", store = " + store);
                return;
            }

            final String packageName = context.getPackageName();
            try {
                // Open the market application
                Intent rateIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName));
                // The context may not be an Activity, so a new task is needed to start one from
                // it.
                rateIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(rateIntent);
            }
            catch (ActivityNotFoundException anfe) {
                // Fallback to the HTTP based market url
                String stringUrl = GOOGLE_PREFIX + packageName;
                Intent rateIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(stringUrl));
                rateIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(rateIntent);
            }
        } else {
            Intent i = null;
            try {
                // First check if the app is already installed
                if (appName != null) {
                    // Without appName, i stays null and the launch branch is skipped, so a link
                    // alone always goes to the store flow.
                    i = context.getPackageManager().getLaunchIntentForPackage(appName);
                }

                if (i != null) {
                    // There is an app installed launch it
                    i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(i);
                    return;
                }

                // An empty link is treated like no link and falls through to building the store
                // URL from appName.
                if (url != null && ! url.isEmpty()) {
                    // Appsflyer integration
                    // App is not installed, but since it was provided a ready link, use it
                    // In order to allow AppsFlyer to report this user details
                    // the url is parsed and re-formatted, and two request are made
                    // One http get request to the marketing link (redirect param is set to false)
                    // and one intent launch that is handled by the market

                    if (! url.startsWith("http://") && ! url.startsWith("https://"))  {
                        // A scheme is added so Uri.parse and the appsflyer prefix checks below see
                        // an absolute http URL.
                        url = "http://" + url;
                    }

                    if (url.startsWith("https://app.appsflyer.com") || url.startsWith("http://app.appsflyer.com")) {
                        // Got appsflyer link (maybe without params required to work)
                        final String fullAppsFlyerUrl = (! url.contains("redirect=false") ? url + "&redirect=false" : url);
                        final String finalFullAppsFlyerUrl = (! fullAppsFlyerUrl.contains("is_s2s=true") ? fullAppsFlyerUrl + "&is_s2s=true" : fullAppsFlyerUrl);

                        // Split the url to get the actual params required in order for appsflyer to work
                        String[] urlParts = url.split("\\?");
                        // A link without a query string is opened as given and no tracking request
                        // is sent.
                        if (urlParts.length > 1) {

                            String gpurlPart = urlParts[0];
                            final String appsFlyerUrlParam = urlParts[1];

                            // Get the actual package name from the app url
                            int lastSlash = gpurlPart.lastIndexOf("/");
                            String name = gpurlPart.substring(lastSlash + 1);

                            // Change the app url from the appsflyer url to a plain app url
                            // and inject the required params to the url as the referrer
                            url = GOOGLE_PREFIX + name + "&referrer=" + URLEncoder.encode(appsFlyerUrlParam, "UTF-8");

                            // Get the user agent of this mobile before starting the new thread
                            final String userAgent = new WebView(context).getSettings().getUserAgentString();
                            // Network calls cannot run on the main thread; the store is opened
                            // immediately without waiting for the tracking result.
                            new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    if (sendLinkToAppsFlyer(finalFullAppsFlyerUrl, userAgent)) {
                                        Log.d(TAG, "AppLauncher::OpenAppImpl - AppsFlyer tracking link get request was sent successfully.");
                                    } else {
                                        Log.e(TAG, "AppLauncher::OpenAppImpl - AppsFlyer tracking link get request failed.");
                                    }
                                }
                            }).start();
                        }
                    }
                } else {
                    // Here appName may be null when only an empty link was given; this app's own
                    // store page is built then.
                    String name = appName != null ? appName : context.getPackageName();
                    if (store.compareTo("amazon") == 0) {
                        url = AMAZON_PREFIX + name;
                    } else if (store.compareTo("google") == 0) {
                        url = GOOGLE_PREFIX + name;
                    } else {
                        Log.e(TAG, "unknow store: " + store);
                        // Abort
                        return;
                    }
                }

                // Launch the url using target app
                i = new Intent();
                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                i.setAction(Intent.ACTION_VIEW);
                i.setData(Uri.parse(url));

                final List<ResolveInfo> appList = context.getPackageManager().queryIntentActivities(i, 0);
                if (appList.size() == 0)  {
                    Log.e(TAG, "AppLauncher::OpenAppImpl failed to open url: " + url + " no matching Intent Activities");
                } else if (appList.size() > 1) {
                    String packageToLookup = null;
                    String className = null;
                    boolean defaultOptionSet = false;
                    boolean firstTimeSet = true;

                    //get the first package and class name
                    for (ResolveInfo app : appList) {
                        if (firstTimeSet) {
                            packageToLookup = app.activityInfo.packageName;
                            className = app.activityInfo.name;

                            firstTimeSet = false;
                        }

                        if (app.isDefault) {
                            //default option is set, reset the packageToLookup & className to be sure otherwise
                            // it might use an invalid value
                            defaultOptionSet = true;
                            packageToLookup = null;
                            className = null;
                            break;
                        }
                    }

                    if (!defaultOptionSet) {
                        if (packageToLookup != null &&
                                className != null) {
                            //default option is not set, so let's choose the first option
                            ComponentName componentName = new ComponentName(packageToLookup,
                                    className);
                            i.setComponent(componentName);
                            i.addCategory(Intent.CATEGORY_BROWSABLE);
                        }
                    }
                }

                // Also runs when no handler matched; the resulting exception is caught and logged
                // below.
                context.startActivity(i);
            } catch (Exception e) {
                Log.e(TAG, "AppLauncher::OpenAppImpl failed to open, exception: " + e.getMessage());
            }
        }
    }

    /**
     * Used to send the url to AppsFlyer server
     *
     * @param appsFlyerUrl the AppsFlyer tracking link to request
     * @param userAgent the user agent to send with the request
     */
    private boolean sendLinkToAppsFlyer(String appsFlyerUrl, String userAgent) {
        // Returns true for 200 or 302, false for any other status or any error; always
        // disconnects.
        HttpURLConnection conn = null;

        try {
            URL url = new URL(appsFlyerUrl);
            if(appsFlyerUrl.startsWith("http://")) {
                conn = (HttpURLConnection) url.openConnection();
            } else {
                // The cast only checks the type; the scheme alone decides which connection class
                // openConnection returns.
                conn = (HttpsURLConnection)url.openConnection();
            }

            conn.setRequestProperty("User-Agent", userAgent);
            conn.connect();

            int responseCode = conn.getResponseCode();

            if (responseCode == 200) {
                return true;
            } else if (responseCode == 302) {
                Log.e(TAG, "Appsflyer tracking link was sent but redirect=false param was missing from link");
                // A 302 still means the click was recorded, so it counts as success.
                return true;
            }

            return false;
        } catch (Exception e) {
            e.printStackTrace();
            Log.e(TAG, "sendLinkToAppsflyer: " + e.getMessage());
            return false;
        } finally {
            if (conn != null) conn.disconnect();
        }
    }
}
