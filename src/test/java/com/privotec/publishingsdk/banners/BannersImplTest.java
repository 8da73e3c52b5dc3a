/*
 * Exercises the banner service against AdMob stubs and a locally served house-ads page. Each test
 * serves a house-ads folder and a configuration naming the banner providers, starts the SDK, and
 * waits until the waterfall is reported updated and the house-ads page is cached. It then shows
 * banners and inspects the views in the layout and the recorded banner events. A no fill set per
 * ad unit in MobileAds makes the service fall back to the house-ads WebView unless that is
 * disabled. The tests drive the main looper by hand, since the views are added through it, and
 * pause and resume the lifecycle to check refresh and configuration reloads.
 */
package com.privotec.publishingsdk.banners;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.privotec.publishingsdk.GameHost;
import com.privotec.publishingsdk.core.AppLifeCycleMgr;
import com.privotec.publishingsdk.core.Language;
import com.privotec.publishingsdk.core.ServiceManager;
import com.privotec.publishingsdk.services.Banners;
import com.privotec.publishingsdk.services.ConsentType;

import java.io.File;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowSystemClock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class BannersImplTest extends GameHost {
    /**
     * A fresh unit per test instance keeps a no fill set by one test from reaching another through
     * the MobileAds stub, which is keyed by unit.
     */
    private final String adUnit = "unit-" + UUID.randomUUID();

    /**
     * The page and the JSON sit under serverRoot in houseAds, which is the path houseAdsUrl points
     * at.
     */
    private void serveHouseAds(String json) throws Exception {
        File dir = new File(serverRoot, "houseAds");
        dir.mkdirs();
        Files.writeString(new File(dir, "index.html").toPath(), "<html><body>house ads</body></html>");
        Files.writeString(new File(dir, "houseAds.json").toPath(), json);
    }

    private String bannersConfiguration(String providers, String entries) {
        // Extra entries such as houseAdsMode or adDisplayTime go inside the banners object, after
        // the providers and the house-ads URL.
        return "\"banners\": {\"bannersProviders\": " + providers + ", \"houseAdsUrl\": \"" + server.getDomain() + "/houseAds\""
                + (entries.isEmpty() ? "" : ", " + entries) + "}";
    }

    private String adMob(String adUnit) {
        return "[{\"provider\": \"admob\", \"adKey\": \"" + adUnit + "\"}]";
    }

    /** Starts with AdMob and the house ads, and waits for the waterfall and the house-ads page. */
    private Banners startBanners(String entries, String settings) throws Exception {
        return startBanners(adMob(adUnit), entries, settings);
    }

    private Banners startBanners(String providers, String entries, String settings) throws Exception {
        serveHouseAds("{\"ads\": 1}");
        serveConfiguration("{" + analyticsConfiguration("") + ", " + bannersConfiguration(providers, entries) + "}");
        startSdk(settings);
        // Both the updated event and the cached index.html are needed: the first means the
        // waterfall exists, the second that a house-ads fallback is possible.
        await(() -> bannerEvents.contains("updated") && new File(activity.getCacheDir(), "ttpsdk/houseAds/index.html").exists());
        // The house-ads view is made half a second after the waterfall.
        Thread.sleep(700);
        // Running the posted main-looper tasks lets the delayed house-ads view be created before
        // the test shows anything.
        shadowOf(Looper.getMainLooper()).idle();
        return ServiceManager.instance().getBanners();
    }

    @Test
    public void anAdMobFillIsShownInTheLayoutAndHideRemovesIt() throws Exception {
        Banners banners = startBanners("", "");
        assertTrue(banners.show());
        await(() -> shown(AdView.class).size() == 1);
        assertTrue(banners.isShown());
        assertTrue(shown(WebView.class).isEmpty());
        // Exactly one shown event, so a fill reports itself once.
        assertEquals(1, Collections.frequency(bannerEvents, "shown"));

        banners.hide();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shown(AdView.class).isEmpty());
        assertFalse(banners.isShown());
        // Hiding ends with a hidden event, and the AdView has left the layout.
        assertEquals("hidden", bannerEvents.get(bannerEvents.size() - 1));
    }

    @Test
    public void anAdMobNoFillFallsToTheHouseAdsPageFromTheCache() throws Exception {
        MobileAds.setNoFill(adUnit, true);
        Banners banners = startBanners("", "");
        assertTrue(banners.show());
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shown(AdView.class).isEmpty());
        List<WebView> houseAds = shown(WebView.class);
        assertEquals(1, houseAds.size());
        // The page is loaded from the cache with a query appended, so only the prefix up to the
        // question mark is compared.
        String page = "file://" + activity.getCacheDir() + "/ttpsdk/houseAds/index.html?";
        assertTrue(shadowOf(houseAds.get(0)).getLastLoadedUrl().startsWith(page));
        // Everything after the first event is a single shown; the AdMob no fill reports no failure
        // of its own.
        assertEquals(Collections.singletonList("shown"), bannerEvents.subList(1, bannerEvents.size()));
    }

    @Test
    public void withTheHouseAdsDisabledANoFillIsReportedFailed() throws Exception {
        MobileAds.setNoFill(adUnit, true);
        // With houseAdsMode disabled there is nothing to fall back to, so the same no fill ends in
        // a failed event.
        Banners banners = startBanners("\"houseAdsMode\": \"disable\"", "");
        banners.show();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shown(WebView.class).isEmpty());
        assertTrue(bannerEvents.contains("failed"));
    }

    @Test
    public void anUnknownAudienceOrBannersTurnedOffRefuseToShow() throws Exception {
        // Each call starts the SDK afresh; show returns false in both cases and nothing reaches
        // the layout.
        assertFalse(startBanners("", "\"audience\": {\"mode\": \"MIXED_UNKNOWN\"}").show());
        assertFalse(startBanners("\"showBannerAds\": false", "").show());
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shown(View.class).isEmpty());
        assertFalse(bannerEvents.contains("shown"));
    }

    /** The ad requests that the AdMob service has logged. */
    private int adRequests() throws Exception {
        int requests = 0;
        for (JSONObject record : records("TT Mediation Banner Ads")) {
            // Only records whose params hold an Ad Request key count, so other logs under the same
            // event name are skipped.
            requests += record.getJSONObject("params").has("Ad Request") ? 1 : 0;
        }
        return requests;
    }

    private void awaitAdRequests(int atLeast) throws Exception {
        await(() -> {
            try {
                return adRequests() >= atLeast;
            } catch (Exception e) {
                // The await predicate can't throw checked exceptions, so a failure to read records
                // is rethrown unchecked.
                throw new AssertionError(e);
            }
        });
    }

    @Test
    public void theDisplayTimeDrivesTheRefreshWhichAPauseStopsAndAResumeRestarts() throws Exception {
        // A display time of 1 makes the banner request a new ad again and again; three requests
        // prove the refresh repeats.
        Banners banners = startBanners("\"adDisplayTime\": 1", "");
        banners.show();
        awaitAdRequests(3);

        AppLifeCycleMgr lifeCycle = ServiceManager.instance().getAppLifeCycleMgr();
        lifeCycle.onActivityPaused(activity);
        // Records of requests made before the pause may still be on their way.
        Thread.sleep(2500);
        // The count taken after the settle time must stay the same for two more seconds, which
        // shows the pause stopped the refresh.
        int paused = adRequests();
        Thread.sleep(2000);
        assertEquals(paused, adRequests());
        lifeCycle.onActivityResumed(activity);
        // One more request after resume shows the refresh started again.
        awaitAdRequests(paused + 1);
    }

    @Test
    public void aZeroDisplayTimeWithAdMobTheOnlyKeyedProviderAsksAgainAtOnce() throws Exception {
        // A provider without a key doesn't count, so after a no fill AdMob is asked again at once.
        MobileAds.setNoFill(adUnit, true);
        Banners banners = startBanners("[{\"provider\": \"admob\", \"adKey\": \"" + adUnit + "\"}, {\"provider\": \"applovin\"}]",
                "\"adDisplayTime\": 0", "");
        // A device hands a new receiver the sticky connectivity broadcast.
        activity.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        banners.show();
        // The answers run one at a time until the first no fill has been handled.
        for (int i = 0; i < 100 && !shadowOf(Looper.getMainLooper()).isIdle(); i++) {
            shadowOf(Looper.getMainLooper()).runOneTask();
        }
        // Filling again before the remaining tasks run means the immediate retry gets an ad, so an
        // AdView ends up shown.
        MobileAds.setNoFill(adUnit, false);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, shown(AdView.class).size());
    }

    @Test
    public void aChangedProviderListRebuildsTheWaterfall() throws Exception {
        Banners banners = startBanners("", "");
        banners.show();
        await(() -> shown(AdView.class).size() == 1);

        // The new configuration swaps AdMob to a unit that never fills, so the rebuilt waterfall
        // can only show the house ads.
        String emptyUnit = "unit-" + UUID.randomUUID();
        MobileAds.setNoFill(emptyUnit, true);
        serveConfiguration("{" + analyticsConfiguration("") + ", " + bannersConfiguration(adMob(emptyUnit), "") + "}");
        // A resume after a long pause starts a new session, which fetches the configuration again.
        AppLifeCycleMgr lifeCycle = ServiceManager.instance().getAppLifeCycleMgr();
        lifeCycle.onActivityPaused(activity);
        ShadowSystemClock.advanceBy(Duration.ofMinutes(31));
        lifeCycle.onActivityResumed(activity);
        // A second updated event marks the rebuild; the banner stays shown throughout, now as the
        // house-ads page.
        await(() -> Collections.frequency(bannerEvents, "updated") == 2 && shown(AdView.class).isEmpty() && shown(WebView.class).size() == 1);
        assertTrue(banners.isShown());
    }

    @Test
    public void aProviderThatConsentBlocksIsLeftOutUntilConsentIsGiven() throws Exception {
        serveHouseAds("{\"ads\": 1}");
        String consentedUnit = "unit-" + UUID.randomUUID();
        // The served configuration names a different unit from the settings, so the test can run
        // on the settings alone while no fetch happens.
        serveConfiguration("{" + analyticsConfiguration("") + ", " + bannersConfiguration(adMob(consentedUnit), "") + "}");
        // Until the player answers the consent form every provider is blocked.
        startSdk("\"consent\": {\"formType\": \"CONSENT\"}, " + bannersConfiguration(adMob(adUnit), ""));
        BannersImpl banners = (BannersImpl) ServiceManager.instance().getBanners();
        // Called by hand to build the waterfall from the settings; the 700 ms wait then covers the
        // delayed house-ads view.
        banners.onConfigurationUpdate();
        Thread.sleep(700);
        shadowOf(Looper.getMainLooper()).idle();
        banners.show();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shown(AdView.class).isEmpty());
        // With every provider blocked, only the house-ads page is shown.
        assertEquals(1, shown(WebView.class).size());

        ServiceManager.instance().getConsentInstructor().setConsent(ConsentType.PA);
        // Recording consent lets AdMob back into the waterfall, and an AdView appears without
        // another show call.
        await(() -> shown(AdView.class).size() == 1);
    }

    @Test
    public void aHouseAdTapOpensTheStorePageAndAViewRequestsItsImpressionUrl() throws Exception {
        MobileAds.setNoFill(adUnit, true);
        startBanners("", "").show();
        shadowOf(Looper.getMainLooper()).idle();
        WebView page = shown(WebView.class).get(0);
        WebViewClient client = shadowOf(page).getWebViewClient();

        // The privotec scheme is intercepted: the id is turned into a Play store page and started
        // as a view intent.
        assertTrue(client.shouldOverrideUrlLoading(page, "privotec://ad?id=com.example.other"));
        Intent store = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("https://play.google.com/store/apps/details?id=com.example.other", store.getDataString());

        String impression = "http://" + server.getDomain() + "/impression?ad=7";
        // With view=1 the same link counts as an impression; the URL-decoded impressionUrl is
        // requested from the server.
        assertTrue(client.shouldOverrideUrlLoading(page, "privotec://ad?view=1&id=com.example.other&impressionUrl="
                + URLEncoder.encode(impression, "UTF-8")));
        await(() -> server.requests().contains("/impression?ad=7"));
        // The tap and the view are both logged under this event name and differ only in their
        // param key.
        List<JSONObject> logged = awaitRecords("House ads View", 2);
        assertEquals("com.example.other", logged.get(0).getJSONObject("params").getString("House ads"));
        assertEquals("com.example.other", logged.get(1).getJSONObject("params").getString("House ads View"));
    }

    @Test
    public void aNewHouseAdsJsonIsSwappedInOnShow() throws Exception {
        MobileAds.setNoFill(adUnit, true);
        Banners banners = startBanners("", "");
        File dir = new File(activity.getCacheDir(), "ttpsdk/houseAds");
        // A new JSON is served after start-up, and only a download triggered later can pick it up.
        serveHouseAds("{\"ads\": 2}");
        // The content depends on the language, so a new one downloads it again.
        ((Language) banners).setLanguage("fr");
        // The download lands in houseAds_new.json rather than overwriting the file in use.
        await(() -> new File(dir, "houseAds_new.json").exists());
        // The request carries the store and the new language as query parameters.
        assertTrue(server.requests().stream().anyMatch(request -> request.startsWith("/houseAds/houseAds.json?store=google&language=fr&")));

        // Showing swaps the new file in as houseAds.json and deletes the houseAds_new copy.
        banners.show();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("{\"ads\": 2}", Files.readString(new File(dir, "houseAds.json").toPath(), StandardCharsets.UTF_8));
        assertFalse(new File(dir, "houseAds_new.json").exists());
    }
}
