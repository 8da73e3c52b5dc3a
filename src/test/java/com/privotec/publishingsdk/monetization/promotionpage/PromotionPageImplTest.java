/*
 * Drives a location whose only source is the promotion page. Each test writes a page and creative
 * zips under the test server's root, serves a configuration listing ad units for level_end, starts
 * the SDK, and inspects what the SDK left in its cache folder, in per-unit shared preferences and
 * in the WebView it showed. The page reports views, clicks and close requests through
 * custom-scheme URLs given to the WebViewClient or to promotionPageWebViewParseResponse. Tests
 * cover which units reach the page, which creative set is chosen after a failed download, the
 * counters kept across starts, and how the page closes.
 */
package com.privotec.publishingsdk.monetization.promotionpage;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.privotec.publishingsdk.GameHost;
import com.privotec.publishingsdk.core.ServiceManager;
import com.privotec.publishingsdk.services.LocationMgrInternal;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.nio.file.Files;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class PromotionPageImplTest extends GameHost {

    /** A creative zip on the server holding banner.png. */
    private String serveCreative(String name) throws Exception {
        // Placing the zip under serverRoot/promo makes the server answer at /promo/name; mkdirs
        // creates the folder on first use.
        File zip = new File(serverRoot, "promo/" + name);
        zip.getParentFile().mkdirs();
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            out.putNextEntry(new ZipEntry("banner.png"));
            // The entry's three bytes are never read back; tests check only that banner.png exists
            // after unzipping.
            out.write(new byte[]{1, 2, 3});
            out.closeEntry();
        }
        return server.getDomain() + "/promo/" + name;
    }

    /**
     * The weight goes under the priorities key "1"; a set weighted 100 beside one weighted 0 is
     * tried first.
     */
    private String creativeSet(String link, int weight, String mediaType) {
        return "{\"compressedResources\": \"" + link + "\", \"priorities\": {\"1\": " + weight + "},"
                + " \"resources\": {\"image\": \"banner.png\"}, \"mediaType\": \"" + mediaType + "\"}";
    }

    /**
     * Entries are placed before creativeSets with a trailing comma only when non-empty, so
     * adUnit("u1", "com.example.game", "\"maxImpressions\": 1", set) gives {"adUnitId": "u1", ...,
     * "bundleId": "com.example.game", "maxImpressions": 1, "creativeSets": [set]}.
     */
    private String adUnit(String id, String bundleId, String entries, String creativeSets) {
        return "{\"adUnitId\": \"" + id + "\", \"type\": \"app\", \"bundleId\": \"" + bundleId + "\", "
                + entries + (entries.isEmpty() ? "" : ", ") + "\"creativeSets\": [" + creativeSets + "]}";
    }

    /** Starts with these ad units on the page of the location level_end. */
    private LocationMgrInternal start(String adUnits) throws Exception {
        File page = new File(serverRoot, "promo/index.html");
        page.getParentFile().mkdirs();
        // The page must exist on the server; the SDK later loads it from its own cache as
        // index.html.
        Files.writeString(page.toPath(), "<html><body>more games</body></html>");
        // userData lists com.example.installed as installed, which the filtering test relies on.
        serveConfiguration("{\"userData\": {\"userId\": \"player-1\", \"installedApps\": [\"com.example.installed\"]},"
                + " \"promotionPage\": {\"pageUrl\": \"" + server.getDomain() + "/promo/index.html\", \"adUnits\": [" + adUnits + "]},"
                + " \"locationMgr\": {\"javascriptUrl\": \"" + serveRulesScript() + "\", \"locations\": {\"level_end\": {\"source\": [\"promotionPage\"]}}}}");
        startSdk("");
        return ServiceManager.instance().getLocationMgr();
    }

    private WebView page() {
        List<WebView> pages = shown(WebView.class);
        // Null once the page has closed, which the close checks assert.
        return pages.isEmpty() ? null : pages.get(0);
    }

    private JSONArray pageAdUnits() throws Exception {
        // The adUnits file in the cache lists only the units chosen for display, each with its
        // creative sets.
        File file = new File(activity.getCacheDir(), "ttpsdk/promoPage/adUnits.json");
        return new JSONObject(Files.readString(file.toPath())).getJSONArray("adUnits");
    }

    private int count(String adUnitId, String counter) {
        // Each unit has its own preferences file named adUnitGatheredData plus its id; an absent
        // counter reads as 0.
        return activity.getSharedPreferences("adUnitGatheredData" + adUnitId, Context.MODE_PRIVATE).getInt(counter, 0);
    }

    @Test
    public void theDownloadedUnitsShowOnThePageWhichCountsViewsAndTapsAndCloses() throws Exception {
        // The second unit's id climbs out of the adUnits folder: adUnits/../escape would resolve
        // to promoPage/escape, which must not be created, and the unit must be left off the page.
        LocationMgrInternal locations = start(adUnit("u1", "com.example.game", "", creativeSet(serveCreative("u1.zip"), 100, "image"))
                + ", " + adUnit("../escape", "com.example.escape", "", creativeSet(serveCreative("escape.zip"), 100, "image")));
        await(() -> locations.isLocationReady("level_end") == 1 && locationEvents.contains("loaded:level_end"));
        assertTrue(new File(activity.getCacheDir(), "ttpsdk/promoPage/adUnits/u1/banner.png").exists());
        assertFalse(new File(activity.getCacheDir(), "ttpsdk/promoPage/escape").exists());

        assertEquals(1, locations.show("level_end"));
        shadowOf(Looper.getMainLooper()).idle();
        WebView page = page();
        // The page is loaded from the cached copy, with the location passed as a query parameter.
        assertEquals("file://" + activity.getCacheDir() + "/ttpsdk/promoPage/index.html?location=level_end", shadowOf(page).getLastLoadedUrl());
        JSONArray shown = pageAdUnits();
        // Only u1 is listed, so the escaping unit was dropped.
        assertEquals(1, shown.length());
        assertEquals("u1", shown.getJSONObject(0).getString("adUnitId"));
        assertTrue(locationEvents.contains("shown:level_end"));

        // A URL with view=1 is consumed and counts an impression; one with only adUnitId counts a
        // click and starts an activity for the store page of the unit's bundleId.
        assertTrue(shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "privotec://page?view=1&adUnitId=u1"));
        assertEquals(1, count("u1", "impressions"));
        shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "privotec://page?adUnitId=u1");
        assertEquals(1, count("u1", "clicks"));
        Intent store = shadowOf(activity).getNextStartedActivity();
        assertEquals("https://play.google.com/store/apps/details?id=com.example.game", store.getDataString());

        locations.promotionPageCloseWebView();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(page());
        assertTrue(locationEvents.contains("closed:level_end"));
    }

    @Test
    public void aCreativeSetWhoseZipFailsIsSkippedForAnother() throws Exception {
        // The missing zip weighs everything, so it is tried first.
        LocationMgrInternal locations = start(adUnit("u1", "com.example.game", "",
                creativeSet(server.getDomain() + "/promo/missing.zip", 100, "image") + ", " + creativeSet(serveCreative("video.zip"), 0, "videoType")));
        // A video unit gives the location the attributes of a video.
        await(() -> locations.isLocationReady("level_end") == 3);
        // Each set carries a selected flag; only the set from video.zip may be selected, showing
        // that missing.zip was passed over despite its weight of 100.
        locations.show("level_end");
        JSONArray sets = pageAdUnits().getJSONObject(0).getJSONArray("creativeSets");
        for (int i = 0; i < sets.length(); i++) {
            JSONObject set = sets.getJSONObject(i);
            assertEquals(set.getString("compressedResources").endsWith("video.zip"), set.getBoolean("selected"));
        }
    }

    @Test
    public void aUnitAtItsMaximumImpressionsOrInstalledIsNotShownAndCountsSurviveANewStart() throws Exception {
        String installed = adUnit("u2", "com.example.installed", "", creativeSet(serveCreative("u2.zip"), 100, "image"));
        // u2's bundle is in installedApps and u3's is the host's own package, so neither may reach
        // the page, leaving u1 alone.
        String self = adUnit("u3", activity.getPackageName(), "", creativeSet(serveCreative("u3.zip"), 100, "image"));
        String limited = adUnit("u1", "com.example.game", "\"maxImpressions\": 1", creativeSet(serveCreative("u1.zip"), 100, "image"));
        LocationMgrInternal locations = start(limited + ", " + installed + ", " + self);
        await(() -> locations.isLocationReady("level_end") == 1);
        locations.show("level_end");
        assertEquals(1, pageAdUnits().length());
        // One view reaches u1's maxImpressions of 1, so the location drops to 0 at once.
        locations.promotionPageWebViewParseResponse("privotec://page?view=1&adUnitId=u1");
        assertEquals(0, locations.isLocationReady("level_end"));
        locations.promotionPageCloseWebView();
        shadowOf(Looper.getMainLooper()).idle();

        // Starting again with the same units must fail the location, since u1's impression count
        // is kept in preferences and both other units are still filtered.
        LocationMgrInternal next = start(limited + ", " + installed + ", " + self);
        await(() -> locationEvents.contains("failed:level_end"));
        assertEquals(0, next.isLocationReady("level_end"));

        // An installed app's unit may be shown even so.
        LocationMgrInternal evenSo = start(limited + ", " + adUnit("u2", "com.example.installed", "\"showEvenIfInstalled\": true",
                creativeSet(serveCreative("u2.zip"), 100, "image")));
        await(() -> evenSo.isLocationReady("level_end") == 1);
        evenSo.show("level_end");
        // With showEvenIfInstalled true, u2 is listed while u1 stays out through its saved count.
        assertEquals("u2", pageAdUnits().getJSONObject(0).getString("adUnitId"));
        assertEquals(1, pageAdUnits().length());
    }

    /**
     * Dispatches a Back key to the page as a device's WebView does with a key the page leaves to
     * the app: through View's own dispatchKeyEvent, which Robolectric's WebView does not reach.
     */
    private static void dispatchBack(WebView page, int action) throws Throwable {
        // privateLookupIn on ViewGroup lets findSpecial bind View.dispatchKeyEvent as a super call
        // from ViewGroup, so the WebView's and ViewGroup's overrides are skipped and View's own
        // key handling runs.
        MethodHandles.privateLookupIn(ViewGroup.class, MethodHandles.lookup())
                .findSpecial(View.class, "dispatchKeyEvent", MethodType.methodType(boolean.class, KeyEvent.class), ViewGroup.class)
                .invoke(page, new KeyEvent(action, KeyEvent.KEYCODE_BACK));
    }

    @Test
    public void backClosesThePageAndOnlyThenIsTheCloseByBackButton() throws Throwable {
        LocationMgrInternal locations = start(adUnit("u1", "com.example.game", "", creativeSet(serveCreative("u1.zip"), 100, "image")));
        await(() -> locations.isLocationReady("level_end") == 1);
        locations.show("level_end");
        shadowOf(Looper.getMainLooper()).idle();
        WebView page = page();
        // A full press is sent, down then up, as a device delivers it.
        dispatchBack(page, KeyEvent.ACTION_DOWN);
        dispatchBack(page, KeyEvent.ACTION_UP);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(page());
        assertTrue(locationEvents.contains("closed:level_end"));
        // This flag is true after the Back close; the close requested by the page below must reset
        // it to false.
        assertTrue(locations.isClosedByBackButton());

        locations.show("level_end");
        shadowOf(Looper.getMainLooper()).idle();
        page = page();
        shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "privotec://page?close=1");
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(page());
        assertFalse(locations.isClosedByBackButton());
    }
}
