/*
 * Tests how AppLauncher.OpenAppImpl picks what to open from a store name, a package name, a link
 * and a context. An installed package is launched, a plain link is opened, and an AppsFlyer link
 * with parameters becomes a store page with a referrer while a tracking request is sent. Without a
 * link, a store page is built for the named store. Robolectric's package manager is seeded with
 * handlers and browsers, and each started intent is read back from the shadow activity, so every
 * started() call consumes one intent.
 */
package com.privotec.publishingsdk.core;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.webkit.WebView;

import com.privotec.publishingsdk.GameHost;
import com.privotec.stubs.TrackingServer;

import java.net.URLEncoder;

import org.junit.Test;
import org.robolectric.shadows.ShadowPackageManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class AppLauncherTest extends GameHost {
    private static final String STORE_PAGE = "https://play.google.com/store/apps/details?id=";

    private ShadowPackageManager packageManager() {
        return shadowOf(activity.getPackageManager());
    }

    /** An app that handles the intent. */
    private void handler(Intent intent, String packageName) {
        // The resolve info is tied to this exact intent, so only that query finds the app.
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = packageName;
        info.activityInfo.name = packageName + ".Main";
        packageManager().addResolveInfoForIntent(intent, info);
    }

    private Intent view(String url) {
        return new Intent(Intent.ACTION_VIEW, Uri.parse(url));
    }

    private Intent started() {
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void anInstalledAppIsLaunched() {
        handler(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage("com.example.installed"), "com.example.installed");
        // The package is installed, so the link is ignored and the app's launch intent is started.
        new AppLauncher().OpenAppImpl("google", "com.example.installed", "https://example.com/ignored", activity);
        Intent launch = started();
        assertEquals("com.example.installed", launch.getComponent().getPackageName());
        assertTrue((launch.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
    }

    @Test
    public void aLinkIsOpenedAndAnAppsFlyerLinkGoesToTheStoreWhileItsTrackingRequestIsSent() throws Exception {
        new AppLauncher().OpenAppImpl("google", "com.example.game", "example.com/game", activity);
        assertEquals("http://example.com/game", started().getDataString());

        // Requests the launcher sends for the AppsFlyer link are captured by this tracking server
        // until the block closes it.
        try (TrackingServer tracking = new TrackingServer()) {
            new AppLauncher().OpenAppImpl("google", "com.example.game", "https://app.appsflyer.com/com.example.game?pid=house&c=spring", activity);
            // The link's query becomes the URL-encoded referrer on the store page, e.g.
            // pid=house&c=spring becomes pid%3Dhouse%26c%3Dspring.
            assertEquals(STORE_PAGE + "com.example.game&referrer=" + URLEncoder.encode("pid=house&c=spring", "UTF-8"), started().getDataString());
            await(() -> tracking.requests().size() == 1);
            // The tracking request keeps the link's path and query and adds
            // redirect=false&is_s2s=true; its second element is the user agent, which must match a
            // WebView's.
            assertEquals("/com.example.game?pid=house&c=spring&redirect=false&is_s2s=true", tracking.requests().get(0)[0]);
            assertEquals(new WebView(activity).getSettings().getUserAgentString(), tracking.requests().get(0)[1]);

            // Without parameters the link is opened as given, and nothing is tracked.
            new AppLauncher().OpenAppImpl("google", "com.example.game", "https://app.appsflyer.com/com.example.game", activity);
            assertEquals("https://app.appsflyer.com/com.example.game", started().getDataString());
            // The wait gives a stray tracking request time to arrive before the count is checked.
            Thread.sleep(300);
            assertEquals(1, tracking.requests().size());
        }

        // With the tracking host down the store page opens all the same.
        new AppLauncher().OpenAppImpl("google", "com.example.game", "https://app.appsflyer.com/com.example.game?pid=house", activity);
        // The store page does not depend on the tracking request succeeding.
        assertEquals(STORE_PAGE + "com.example.game&referrer=pid%3Dhouse", started().getDataString());
    }

    @Test
    public void withoutALinkTheStorePageIsBuiltForGoogleAndAmazonAndAnUnknownStoreOpensNothing() {
        // A null link for google and an empty link for amazon both lead to a built store page.
        new AppLauncher().OpenAppImpl("google", "com.example.game", null, activity);
        assertEquals(STORE_PAGE + "com.example.game", started().getDataString());
        new AppLauncher().OpenAppImpl("amazon", "com.example.game", "", activity);
        assertEquals("http://www.amazon.com/gp/mas/dl/android?p=com.example.game", started().getDataString());
        new AppLauncher().OpenAppImpl("other", "com.example.game", null, activity);
        // An unknown store with no link opens nothing at all.
        assertNull(started());
    }

    @Test
    public void withNeitherNameNorLinkThisAppsMarketPageOpensOrItsWebPageWithoutAMarketApp() {
        String market = "market://details?id=" + activity.getPackageName();
        // At first only the web store page has a handler, so the market link can't be resolved.
        handler(view(STORE_PAGE + activity.getPackageName()), "com.example.browser");
        // With this check on, starting an intent that nothing handles fails, which sends the
        // launcher on to the web page.
        shadowOf(activity.getApplication()).checkActivities(true);
        new AppLauncher().OpenAppImpl("google", null, null, activity);
        assertEquals(STORE_PAGE + activity.getPackageName(), started().getDataString());
        // From a context that is not an activity, the web page opens in a new task.
        new AppLauncher().OpenAppImpl("google", null, null, activity.getApplication());
        Intent webPage = shadowOf(activity.getApplication()).getNextStartedActivity();
        assertEquals(STORE_PAGE + activity.getPackageName(), webPage.getDataString());
        assertTrue((webPage.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);

        // Once a market app handles the market link, that link is opened instead, with NEW_TASK
        // even from an activity.
        handler(view(market), "com.example.market");
        new AppLauncher().OpenAppImpl("google", null, null, activity);
        Intent marketPage = started();
        assertEquals(market, marketPage.getDataString());
        assertTrue((marketPage.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);

        new AppLauncher().OpenAppImpl("amazon", null, null, activity);
        // Amazon without a package name has no page to build, so nothing starts.
        assertNull(started());
    }

    /** A browser for https links; Android marks it default when its filter has the default category. */
    private void browser(String packageName, boolean isDefault) {
        // The activity is registered first so that the intent filter has a component to attach to.
        ComponentName component = new ComponentName(packageName, packageName + ".Main");
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addDataScheme("https");
        if (isDefault) {
            filter.addCategory(Intent.CATEGORY_DEFAULT);
        }
        packageManager().addActivityIfNotPresent(component);
        packageManager().addIntentFilterForActivity(component, filter);
    }

    @Test
    public void amongSeveralHandlersWithoutADefaultTheFirstIsChosen() throws Exception {
        browser("com.example.first", false);
        browser("com.example.second", false);
        // With two browsers and no default, the first is named explicitly and the intent gets the
        // browsable category.
        new AppLauncher().OpenAppImpl("google", "com.example.game", null, activity);
        Intent chosen = started();
        assertEquals(new ComponentName("com.example.first", "com.example.first.Main"), chosen.getComponent());
        assertTrue(chosen.hasCategory(Intent.CATEGORY_BROWSABLE));

        browser("com.example.default", true);
        new AppLauncher().OpenAppImpl("google", "com.example.game", null, activity);
        // Once a default browser exists, no component is set, which leaves the choice to Android.
        assertNull(started().getComponent());
    }
}
