/*
 * Exercises the location manager end to end inside a game host. Each test serves a configuration
 * whose locationMgr section gives a rules script URL and maps location names to ad sources, starts
 * the SDK, and then drives the manager through show, report, readiness and lifecycle calls.
 * Results are read from the integers returned by isLocationReady and show, and from counts of
 * "event:location" strings gathered in locationEvents. Background work is waited out with await,
 * while work posted to the main looper is run by idleMainLooper, so a show is followed by idling,
 * then awaiting the close, then idling again before awaiting the next load.
 */
package com.privotec.publishingsdk.monetization.locationmgr;

import android.os.Looper;

import com.google.android.gms.ads.MobileAds;
import com.privotec.publishingsdk.GameHost;
import com.privotec.publishingsdk.core.AppLifeCycleMgr;
import com.privotec.publishingsdk.core.ServiceManager;
import com.privotec.publishingsdk.services.LocationMgrInternal;
import com.privotec.publishingsdk.services.RewardedAdsService;

import java.time.Duration;
import java.util.Collections;
import java.util.UUID;

import org.junit.Test;
import org.robolectric.shadows.ShadowSystemClock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class LocationMgrImplTest extends GameHost {
    /**
     * A new random unit for each test instance keeps no-fill flags, which are set per unit through
     * a static MobileAds call, from carrying over between tests.
     */
    private final String adUnit = "unit-" + UUID.randomUUID();

    /** Serves the rules script stand-in, and the configuration with these locations. */
    private void serveLocations(String locations, String locationMgrEntries, String configuration) throws Exception {
        // Builds one JSON object: an interstitial section with a single provider entry keyed by
        // adUnit, then the locationMgr section. Extra locationMgr entries get a joining comma only
        // when non-empty, so "\"maxPopupsPerSource\": 1" ends the section as "...},
        // \"maxPopupsPerSource\": 1}". The configuration argument is appended right after that
        // section, so it must be empty or begin with a comma.
        serveConfiguration("{\"interstitial\": {\"interstitialsProviders\": [{\"provider\": \"admob\", \"adKey\": \"" + adUnit + "\"}]},"
                + " \"locationMgr\": {\"javascriptUrl\": \"" + serveRulesScript() + "\", \"locations\": " + locations
                + (locationMgrEntries.isEmpty() ? "" : ", " + locationMgrEntries) + "}" + configuration + "}");
    }

    private LocationMgrInternal start(String locations, String locationMgrEntries) throws Exception {
        serveLocations(locations, locationMgrEntries, "");
        startSdk("");
        // The manager is fetched after startSdk, so it belongs to this start and not to any
        // earlier one in the same test.
        return ServiceManager.instance().getLocationMgr();
    }

    private int heard(String event) {
        // Counts exact matches only, so a test can tell one load from a duplicate load of the same
        // location.
        return Collections.frequency(locationEvents, event);
    }

    /** Runs what the main looper holds, the short delays too. */
    private static void idleMainLooper() {
        // Moves the main looper's clock 10 ms ahead, so runnables posted with a short delay run
        // too, not only those already due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
    }

    @Test
    public void anInterstitialLocationShowsAndTheNextAdIsCachedAfterItCloses() throws Exception {
        LocationMgrInternal locations = start("{\"level_end\": {\"source\": [\"interstitial\"]}}", "");
        // Waiting on both the ready value and exactly one load event keeps the later count of 2
        // meaningful.
        await(() -> locations.isLocationReady("level_end") == 3 && heard("loaded:level_end") == 1);
        assertFalse(locations.isLocationConfigured("level_end"));

        assertEquals(3, locations.show("level_end"));
        assertTrue(locations.isViewVisible());
        idleMainLooper();
        await(() -> heard("closed:level_end") == 1);
        // indexOf finds each event's first record, so this checks that shown came before closed.
        assertTrue(locationEvents.indexOf("shown:level_end") < locationEvents.indexOf("closed:level_end"));
        idleMainLooper();
        // A second load event after the close shows that the next ad was requested once the first
        // was used.
        await(() -> heard("loaded:level_end") == 2);
        assertEquals(3, locations.isLocationReady("level_end"));
    }

    @Test
    public void anAdMobEntryWithoutAKeyTakesTheKeyOfTheSettings() throws Exception {
        serveConfiguration("{\"interstitial\": {\"interstitialsProviders\": [{\"provider\": \"admob\"}]},"
                + " \"locationMgr\": {\"javascriptUrl\": \"" + serveRulesScript() + "\", \"locations\": {\"level_end\": {\"source\": [\"interstitial\"]}}}}");
        startSdk("\"interstitial\": {\"interstitialsProviders\": [{\"provider\": \"admob\", \"adKey\": \"" + adUnit + "\"}]}");
        LocationMgrInternal locations = ServiceManager.instance().getLocationMgr();
        await(() -> locations.isLocationReady("level_end") == 3 && heard("loaded:level_end") == 1);
    }

    @Test
    public void theScriptSeesTheReportsAndTheSourcesShowsOfTheSession() throws Exception {
        // With reportsToShow at 1 and at most one pop-up per source, readiness depends both on
        // reports and on how many pop-ups the source has shown this session.
        LocationMgrInternal locations = start("{\"level_end\": {\"source\": [\"interstitial\"], \"reportsToShow\": 1}}", "\"maxPopupsPerSource\": 1");
        await(() -> heard("loaded:level_end") == 1);
        // Loaded but not yet reported gives 0; one report below turns it to 3.
        assertEquals(0, locations.isLocationReady("level_end"));
        locations.reportLocation("level_end");
        assertEquals(3, locations.isLocationReady("level_end"));

        locations.show("level_end");
        idleMainLooper();
        await(() -> heard("closed:level_end") == 1);
        idleMainLooper();
        await(() -> heard("loaded:level_end") == 2);
        locations.reportLocation("level_end");
        // The interstitial source has shown its one pop-up of the session.
        assertEquals(0, locations.isLocationReady("level_end"));
    }

    @Test
    public void anUnknownLocationReportsShowFailedWhichWaitsWhileTheGameIsInTheBackground() throws Exception {
        LocationMgrInternal locations = start("{\"level_end\": {\"source\": [\"interstitial\"]}}", "");
        // A name missing from the configuration gives 0 from show and still emits showFailed for
        // that name.
        assertEquals(0, locations.show("nowhere"));
        await(() -> heard("showFailed:nowhere") == 1);

        AppLifeCycleMgr lifeCycle = ServiceManager.instance().getAppLifeCycleMgr();
        // While the activity is stopped the showFailed event is held back: none has arrived after
        // 300 ms, and the resume alone delivers it, checked at once without await.
        lifeCycle.onActivityStopped(activity);
        locations.show("elsewhere");
        Thread.sleep(300);
        assertEquals(0, heard("showFailed:elsewhere"));
        lifeCycle.onActivityResumed(activity);
        assertEquals(1, heard("showFailed:elsewhere"));
    }

    @Test
    public void onlyAForceShowLocationIsReadyWhileTheSdkIsNotReadyOrLocationsAreDisabled() throws Exception {
        LocationMgrInternal locations = start("{\"level_end\": {\"source\": [\"interstitial\"]},"
                + " \"bonus\": {\"source\": [\"interstitial\"], \"forceShow\": true}}", "");
        await(() -> locations.isLocationReady("level_end") == 3 && locations.isLocationReady("bonus") == 3);
        // onPsdkNotReady drops the ordinary location to 0 while the forceShow location keeps 3;
        // the IgnorePsdkReadyness variant still sees 3 for level_end.
        locations.onPsdkNotReady();
        assertEquals(0, locations.isLocationReady("level_end"));
        assertEquals(3, locations.isLocationReady("bonus"));
        assertEquals(3, locations.isLocationReadyIgnorePsdkReadyness("level_end"));
        locations.onPsdkReady();
        // After readiness is restored, disabling locations has the same effect on the two
        // locations.
        locations.enable(false);
        assertEquals(0, locations.isLocationReady("level_end"));
        assertEquals(3, locations.isLocationReady("bonus"));
    }

    @Test
    public void aNoFillReportsTheLocationFailed() throws Exception {
        // Set before the start, so the very first load for this unit gets no fill.
        MobileAds.setNoFill(adUnit, true);
        LocationMgrInternal locations = start("{\"level_end\": {\"source\": [\"interstitial\"]}}", "");
        // At least one failure is accepted, since only the absence of any load is checked.
        await(() -> heard("failed:level_end") >= 1);
        assertEquals(0, locations.isLocationReady("level_end"));
        assertEquals(0, heard("loaded:level_end"));
    }

    @Test
    public void theScriptIsDownloadedOnceAndTakenFromTheCacheAtTheNextStart() throws Exception {
        start("{\"level_end\": {\"source\": [\"interstitial\"]}}", "");
        await(() -> ServiceManager.instance().getLocationMgr().isLocationReady("level_end") == 3);
        // The second start in the same test must reuse the script kept from the first: the server
        // may see only one request for the rules zip.
        startSdk("");
        await(() -> ServiceManager.instance().getLocationMgr().isLocationReady("level_end") == 3);
        assertEquals(1, Collections.frequency(server.requests(), "/rules/rules.zip"));
    }

    @Test
    public void sessionStartIsReportedLoadedOncePerSession() throws Exception {
        LocationMgrInternal locations = start("{\"sessionStart\": {\"source\": [\"interstitial\"]}}", "");
        await(() -> heard("loaded:sessionStart") == 1);
        locations.show("sessionStart");
        idleMainLooper();
        await(() -> heard("closed:sessionStart") == 1);
        idleMainLooper();
        // The sleep and further idling give any reload time to happen; none may, and the location
        // then reports 0.
        Thread.sleep(500);
        idleMainLooper();
        assertEquals(1, heard("loaded:sessionStart"));
        assertEquals(0, locations.isLocationReady("sessionStart"));

        // A resume after a long pause starts a new session.
        AppLifeCycleMgr lifeCycle = ServiceManager.instance().getAppLifeCycleMgr();
        lifeCycle.onActivityPaused(activity);
        // Advancing the clock 31 minutes while paused makes the resume start a new session, in
        // which sessionStart loads again.
        ShadowSystemClock.advanceBy(Duration.ofMinutes(31));
        lifeCycle.onActivityResumed(activity);
        await(() -> heard("loaded:sessionStart") == 2);
    }

    @Test
    public void aPlayingRewardedVideoStopsAShow() throws Exception {
        // The rewarded section begins with a comma because serveLocations appends it right after
        // the locationMgr section.
        serveLocations("{\"level_end\": {\"source\": [\"interstitial\"]}}", "",
                ", \"rewardedAds\": {\"rvProviders\": [{\"provider\": \"admob-rv\", \"attributes\": {\"admobKey\": \"rv-" + adUnit + "\"}}]}");
        startSdk("");
        LocationMgrInternal locations = ServiceManager.instance().getLocationMgr();
        RewardedAdsService rewardedAds = ServiceManager.instance().getRewardedAdsService();
        await(() -> locations.isLocationReady("level_end") == 3 && rewardedAds.isAdReady());

        rewardedAds.showAd();
        idleMainLooper();
        assertTrue(rewardedAds.isAdPlaying());
        // While the rewarded video plays, show returns 0 and the location emits showFailed.
        assertEquals(0, locations.show("level_end"));
        await(() -> heard("showFailed:level_end") == 1);

        // Idling for MobileAds.VIDEO_MS lets the video run its full length, after which the same
        // location shows.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(MobileAds.VIDEO_MS));
        assertFalse(rewardedAds.isAdPlaying());
        assertEquals(3, locations.show("level_end"));
    }
}
