/*
 * Checks the analytics agent end to end. Each test serves a remote configuration, starts the SDK
 * through the inherited host, drives the Analytics service that ServiceManager hands out, and
 * reads back the records the agent delivered. startReady waits for the agent's sessionStart
 * record, so later assertions can compare session and client ids with it. startLoaded only waits
 * for the ready message to the Unity listener, for cases where the agent is expected to send
 * nothing. stored reads the agent's file in the cache, so a test can tell whether an undelivered
 * event is still kept there.
 */
package com.privotec.publishingsdk.analytics;

import com.privotec.publishingsdk.GameHost;
import com.privotec.publishingsdk.core.Analytics;
import com.privotec.publishingsdk.core.AnalyticsExt;
import com.privotec.publishingsdk.core.Language;
import com.privotec.publishingsdk.core.ServiceManager;
import com.privotec.publishingsdk.services.ConsentType;
import com.privotec.publishingsdk.unity.UnityUtils;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowSystemClock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

public class AnalyticsImplTest extends GameHost {

    /**
     * Read from the singleton on each use rather than kept in a field, so it returns whatever the
     * service manager holds at the time of the call.
     */
    private Analytics analytics() {
        return ServiceManager.instance().getAnalytics();
    }

    /** Starts with the configuration and waits until the agent has sent its session start. */
    private JSONObject startReady(String configuration) throws Exception {
        // Callers pass top-level entries without braces so several can be joined with commas; here
        // they are wrapped into one JSON object.
        serveConfiguration("{" + configuration + "}");
        startSdk("");
        // The returned record supplies the sessionId and clientId that tests compare later records
        // against.
        return awaitRecord("sessionStart");
    }

    /** Starts with the configuration and waits until it is loaded. */
    private void startLoaded(String configuration) throws Exception {
        serveConfiguration("{" + configuration + "}");
        startSdk("");
        // The ready message is awaited with the PSDK prefix, which is the game object name
        // registered here.
        UnityUtils.registerPsdkEventSystemGameObjectListener("PSDK");
        await(() -> unityMessages().contains("PSDK.OnPSDKReady()"));
    }

    private String stored() throws Exception {
        // An absent file reads as an empty string, so a contains check on it simply fails instead
        // of throwing.
        File file = new File(activity.getCacheDir(), "ttpsdk/analytics/TTAnalyticsAgent.json");
        return file.exists() ? Files.readString(file.toPath()) : "";
    }

    @Test
    public void eventsLoggedBeforeTheAgentIsReadyAreDeliveredOnceItIs() throws Exception {
        // The install-referrer file written before start is expected to become an
        // ApplicationInstalled event and then be deleted, as the last assertions check.
        File installReferrer = new File(activity.getCacheDir(), "ttpsdk/ir.json");
        installReferrer.getParentFile().mkdirs();
        Files.writeString(installReferrer.toPath(), "{\"source\": \"store\"}");
        serveConfiguration("{" + analyticsConfiguration("") + "}");
        // With a consent form nothing is fetched, so the agent has no key, until the game records consent.
        startSdk("\"consent\": {\"formType\": \"CONSENT\"}");
        analytics().logEvent(2L, "early", new JSONObject().put("level", 3), false);
        // The pause gives the agent time to send anything it would, so an empty record list
        // together with the stored file shows that the event was queued rather than lost.
        Thread.sleep(300);
        assertTrue(records().isEmpty());
        assertTrue(stored().contains("early"));

        // Recording consent is what lets the agent go on, after which the queued event must
        // arrive.
        ServiceManager.instance().getConsentInstructor().setConsent(ConsentType.PA);
        JSONObject early = awaitRecord("early");
        assertEquals(3, early.getJSONObject("params").getInt("level"));
        JSONObject sessionStart = awaitRecord("sessionStart");
        // The queued event carries the session id of the sessionStart that follows it, not a
        // separate one.
        assertEquals(sessionStart.getString("sessionId"), early.getString("sessionId"));
        assertEquals("store", awaitRecord("ApplicationInstalled").getJSONObject("params").getString("source"));
        assertFalse(installReferrer.exists());
        // Once delivered, the event is gone from the stored queue.
        assertFalse(stored().contains("early"));
    }

    @Test
    public void eachFormReachesTheAgentAsItsTargetSays() throws Exception {
        // The geo code given here is later expected as a field copied onto each record.
        JSONObject sessionStart = startReady(analyticsConfiguration("") + ", \"geoCode\": \"DE\"");
        Analytics analytics = analytics();
        // The long is the target. By the assertions below, targets 1 and 4 never produce a record
        // here, while 2 and 3 do; logComplexEvent produces none either.
        analytics.logEvent(1L, "toNoAgent", null, false);
        analytics.logEvent(4L, "toDeltaDnaOnly", null, false);
        analytics.logComplexEvent("complex", null);
        analytics.logEvent(3L, "json", new JSONObject().put("k", "v"), false);
        Map<String, String> values = new HashMap<>();
        values.put("k", "map");
        analytics.logEvent("map", values, false);
        ((Language) analytics).setLanguage("fr");
        // Logged last so that its counters can be compared with those of the earlier json event.
        analytics.logEvent(2L, "last", null, false, true);

        JSONObject last = awaitRecord("last");
        JSONObject json = awaitRecord("json");
        assertEquals("v", json.getJSONObject("params").getString("k"));
        assertEquals("map", awaitRecord("map").getJSONObject("params").getString("k"));
        assertEquals("fr", awaitRecord("Selected App Language").getJSONObject("params").getString("Language Code"));
        // Checked only after later events have arrived, which gives the skipped ones time to show
        // up had they been sent.
        for (String name : new String[]{"toNoAgent", "toDeltaDnaOnly", "complex"}) {
            assertTrue(name, records(name).isEmpty());
        }
        assertEquals(activity.getPackageName(), json.getString("bundleID"));
        assertEquals(sessionStart.getString("sessionId"), json.getString("sessionId"));
        assertEquals("logEvent", json.getString("type"));
        assertEquals("player-1", json.getString("ttID"));
        assertEquals("DE", json.getString("geoCode"));
        assertEquals(sessionStart.getString("clientId"), json.getString("clientId"));
        // Both counters grow between the fourth and the last logged event, so they count in
        // logging order.
        assertTrue(json.getInt("logEventCounter") < last.getInt("logEventCounter"));
        assertTrue(json.getInt("sentEventCounter") < last.getInt("sentEventCounter"));
    }

    @Test
    public void purchasesAreReportedWithNaForWhatIsMissing() throws Exception {
        startReady(analyticsConfiguration(""));
        // A null sum or product ID is reported as "NA", and so is the test name that is never
        // given.
        analytics().reportPurchase(null, "USD", null);
        ((AnalyticsExt) analytics()).reportValidPurchase("0.99", null, "gems");
        ((AnalyticsExt) analytics()).reportPurchaseStatus("0.99", "USD", "gems", null);

        JSONObject purchase = awaitRecord("reportPurchase").getJSONObject("params");
        assertEquals("NA", purchase.getString("Purchase sum"));
        assertEquals("USD", purchase.getString("Currency code"));
        assertEquals("NA", purchase.getString("Product ID"));
        assertEquals("NA", purchase.getString("Test Name"));
        JSONObject valid = awaitRecord("reportValidPurchase").getJSONObject("params");
        assertEquals("0.99", valid.getString("Purchase sum"));
        assertEquals("NA", valid.getString("Currency code"));
        assertEquals("gems", valid.getString("Product ID"));
        JSONObject status = awaitRecord("receiptStatus").getJSONObject("params");
        assertEquals("gems", status.getString("Product ID"));
        // Unlike the other purchase calls, a null status leaves its key out instead of writing
        // "NA".
        assertFalse(status.has("Status"));
    }

    @Test
    public void endLogEventLogsTheEventWithItsParamsAndDuration() throws Exception {
        startReady(analyticsConfiguration(""));
        // The true flag makes this a timed event: it is logged now with its params and again when
        // endLogEvent names it.
        analytics().logEvent(2L, "level", new JSONObject().put("number", 1), true);
        // Moving the Robolectric clock forward 5 s is expected to give an eventDuration of 5, so
        // the duration is in whole seconds.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(5));
        Map<String, String> result = new HashMap<>();
        result.put("result", "won");
        analytics().endLogEvent("level", result);
        // Ending an event that was never started still logs it, with empty params.
        analytics().endLogEvent("quit", null);

        JSONObject quit = awaitRecord("quit").getJSONObject("params");
        assertEquals(0, quit.length());
        List<JSONObject> level = records("level");
        // One record is from the start and one from the end; only the end carries the result and
        // the duration.
        assertEquals(2, level.size());
        assertEquals(1, level.get(0).getJSONObject("params").getInt("number"));
        JSONObject ended = level.get(1).getJSONObject("params");
        assertEquals("won", ended.getString("result"));
        assertEquals(5, ended.getInt("eventDuration"));
    }

    @Test
    public void forgetUserGivesLaterRecordsANewClientId() throws Exception {
        startReady(analyticsConfiguration(""));
        analytics().logEvent(2L, "before", null, false);
        String before = awaitRecord("before").getString("clientId");
        analytics().forgetUser();
        analytics().logEvent(2L, "after", null, false);
        assertNotEquals(before, awaitRecord("after").getString("clientId"));
    }

    @Test
    public void aDisabledAgentSendsNothingAndDropsItsEvents() throws Exception {
        startLoaded(analyticsConfiguration("\"enabled\": false"));
        analytics().logEvent(2L, "dropped", null, false);
        // After 1.5 s nothing is sent and nothing is stored, so a disabled agent drops events
        // rather than queuing them.
        Thread.sleep(1500);
        assertTrue(records().isEmpty());
        assertFalse(stored().contains("dropped"));
    }

    @Test
    public void anExpiredKeyKeepsEventsStoredUntilAValidOneComes() throws Exception {
        // With a session duration of 0 the agent sends nothing yet keeps the event on disk, as the
        // next assertions show.
        startLoaded(analyticsConfiguration("") + ", \"sessionDuration\": 0");
        analytics().logEvent(2L, "kept", null, false);
        Thread.sleep(1500);
        assertTrue(records().isEmpty());
        assertTrue(stored().contains("kept"));

        // The next launch brings a valid key and sends what the last one stored.
        serveConfiguration("{" + analyticsConfiguration("") + "}");
        startSdk("");
        awaitRecord("kept");
    }

    @Test
    public void attributionDataMapsOrganicAndNonOrganic() throws Exception {
        startReady(analyticsConfiguration(""));
        Map<String, String> paid = new HashMap<>();
        paid.put("af_status", "Non-organic");
        paid.put("media_source", "social_ads");
        paid.put("campaign", "spring");
        paid.put("is_fb", "true");
        paid.put("adgroup", "group-1");
        analytics().reportAttributionEvent(paid);
        Map<String, String> organic = new HashMap<>();
        organic.put("af_status", "Organic");
        analytics().reportAttributionEvent(organic);

        List<JSONObject> params = new ArrayList<>();
        // The two records come back in the order they were reported: paid first, organic second.
        for (JSONObject record : awaitRecords("appsFlyerAttribution", 2)) {
            params.add(record.getJSONObject("params"));
        }
        // af_status is upper-cased into afAttrStatus, and for a paid install media_source becomes
        // the acquisition channel.
        assertEquals("NON-ORGANIC", params.get(0).getString("afAttrStatus"));
        assertEquals("social_ads", params.get(0).getString("acquisitionChannel"));
        assertEquals("spring", params.get(0).getString("afAttrCampaign"));
        assertEquals("group-1", params.get(0).getString("afAttrAdgroupName"));
        assertEquals("ORGANIC", params.get(1).getString("afAttrStatus"));
        assertEquals("ORGANIC", params.get(1).getString("acquisitionChannel"));
        // For the organic map, a missing install time reads as the epoch and a missing is_fb as
        // false, but a missing adgroup leaves its key out.
        assertEquals("1970-01-01 00:00:00.000", params.get(1).getString("afAttrInstallTime"));
        assertFalse(params.get(1).getBoolean("afAttrIsFacebook"));
        assertFalse(params.get(1).has("afAttrAdgroupName"));
    }
}
