/*
 * Base class for Robolectric tests that drive the SDK through ServiceManager.start. setUpHost
 * resets static state that earlier tests leave in UnityUtils and AdsProviderDelegate, redirects
 * System.out into a buffer, builds the activity, and gives each test its own server folder and
 * stream file. startSdk wires delegates that append fixed words to the event lists. Tests then
 * poll with await, which also runs pending main-looper tasks. tearDownHost joins the threads the
 * test started, so their callbacks do not land in a later test.
 */
package com.privotec.publishingsdk;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import com.privotec.publishingsdk.core.PublishingSDKErrors;
import com.privotec.publishingsdk.core.ServiceManager;
import com.privotec.publishingsdk.services.BannersDelegate;
import com.privotec.publishingsdk.rewardedads.AdsProviderDelegate;
import com.privotec.publishingsdk.services.LocationMgrDelegate;
import com.privotec.publishingsdk.services.RewardedAdsDelegate;
import com.privotec.publishingsdk.unity.UnityStartupDelegate;
import com.privotec.publishingsdk.unity.UnityUtils;
import com.privotec.stubs.ConfigServer;
import com.unity3d.player.UnityPlayer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.json.JSONObject;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Does the Unity game's part for the tests: a resumed activity, the configuration server
 * stand-in on a fresh folder, and the messages the game receives.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class GameHost {
    protected Activity activity;
    protected ConfigServer server;
    protected File serverRoot;
    /** What the game's BannersDelegate heard: shown, hidden, failed or updated. */
    protected final List<String> bannerEvents = new CopyOnWriteArrayList<>();
    /** What the game's location delegate heard, as "loaded:location" and so on. */
    protected final List<String> locationEvents = new CopyOnWriteArrayList<>();
    /** What the game's RewardedAdsDelegate heard: ready, notReady, willShow, reward, noReward, close. */
    protected final List<String> rewardedEvents = new CopyOnWriteArrayList<>();
    /** This test's stream in the Kinesis stand-in's stream store. */
    protected File stream;
    /**
     * Collects everything printed to System.out during the test; unityMessages reads it.
     */
    private final ByteArrayOutputStream unityOut = new ByteArrayOutputStream();
    /**
     * The original stream, put back in tearDownHost.
     */
    private PrintStream systemOut;
    /**
     * Snapshot of the threads alive before the test, so teardown waits only on threads the test
     * started.
     */
    private Set<Thread> threadsBefore;

    @Before
    public void setUpHost() throws Exception {
        // These UnityUtils statics are set to null by reflection, so the activity, listener name
        // and waiting messages of an earlier test do not carry over.
        for (String name : new String[]{"_mainActivity", "_unityGameObjectListnerName", "_waitingMsgs"}) {
            Field field = UnityUtils.class.getDeclaredField(name);
            field.setAccessible(true);
            field.set(null, null);
        }
        // The rewarded ads' status is kept in statics that the JVM carries from test to test.
        for (String name : new String[]{"mProvidersStatus", "mProviderEnabledState", "mStatus"}) {
            Field field = AdsProviderDelegate.class.getDeclaredField(name);
            field.setAccessible(true);
            // mStatus gets a boxed -1 rather than null; the other two fields are cleared to null.
            field.set(null, name.equals("mStatus") ? Integer.valueOf(-1) : null);
        }
        // Taken before anything in this test can start a thread.
        threadsBefore = Thread.getAllStackTraces().keySet();
        systemOut = System.out;
        // Auto-flush puts printed text into the buffer at once, so checks made right after a print
        // see it.
        System.setOut(new PrintStream(unityOut, true));
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The SDK's Unity side reaches the activity through UnityPlayer.currentActivity, so it
        // must point at this test's activity.
        UnityPlayer.currentActivity = activity;
        // A new temporary folder per test keeps files served in one test out of the next.
        serverRoot = Files.createTempDirectory("config-server").toFile();
        server = new ConfigServer(serverRoot);
        // A random name gives each test its own stream file under the folder named by the
        // kinesis.streamStore property, which must be set.
        stream = new File(System.getProperty("kinesis.streamStore"), "stream-" + UUID.randomUUID());
        stream.getParentFile().mkdirs();
        // Created empty so that records() can read it before anything has been delivered.
        stream.createNewFile();
    }

    /** Lets the fetches the test started finish, so that none reports into the next test. */
    @After
    public void tearDownHost() throws InterruptedException {
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            // Only unnamed threads, whose default names start with "Thread-", are joined; each
            // join waits at most 10 seconds.
            if (!threadsBefore.contains(thread) && thread.getName().startsWith("Thread-")) {
                thread.join(10000);
            }
        }
        // Runs the main-looper tasks those threads posted, so their callbacks fire within this
        // test.
        shadowOf(Looper.getMainLooper()).idle();
        System.setOut(systemOut);
        // Closed only after the joined threads have finished their fetches.
        server.close();
    }

    /** Stores the configuration the server answers for this game. */
    protected File serveConfiguration(String json) throws Exception {
        // Path is google/<package name>.json under the server folder, e.g.
        // google/com.example.game.json.
        File file = new File(serverRoot, "google/" + activity.getPackageName() + ".json");
        file.getParentFile().mkdirs();
        // Overwrites any earlier file, so the last configuration served wins.
        Files.writeString(file.toPath(), json);
        return file;
    }

    /** Starts the SDK as the game does, with settings pointing at the server plus the given entries. */
    protected void startSdk(String extraSettings) {
        // extraSettings must hold whole top-level entries, such as "\"a\": {}", with no leading
        // comma; the empty string adds nothing, and any text given is appended after a comma.
        ServiceManager.start(activity, "{\"global\": {\"https\": false},"
                + " \"configurationFetcher\": {\"serverDomain\": \"" + server.getDomain() + "\"}"
                + (extraSettings.isEmpty() ? "" : ", " + extraSettings) + "}", new UnityStartupDelegate(), new BannersDelegate() {
                    // Each callback only appends a fixed word, so tests assert on the order of
                    // events, not their arguments.
                    @Override
                    public void onBannerConfigurationUpdate() {
                        bannerEvents.add("updated");
                    }

                    @Override
                    public void onBannerShown() {
                        bannerEvents.add("shown");
                    }

                    @Override
                    public void onBannerHidden() {
                        bannerEvents.add("hidden");
                    }

                    @Override
                    public void onBannerFailed() {
                        bannerEvents.add("failed");
                    }
                }, new LocationMgrDelegate() {
                    @Override
                    public void onLocationLoaded(String location, long attributes) {
                        // Location events keep only the location name; attributes and errors are
                        // dropped.
                        locationEvents.add("loaded:" + location);
                    }

                    @Override
                    public void onLocationFailed(String location, PublishingSDKErrors error) {
                        locationEvents.add("failed:" + location);
                    }

                    @Override
                    public void onShown(String location, long attributes) {
                        locationEvents.add("shown:" + location);
                    }

                    @Override
                    public void onShowFailed(String location, long attributes) {
                        locationEvents.add("showFailed:" + location);
                    }

                    @Override
                    public void onClosed(String location, long attributes) {
                        locationEvents.add("closed:" + location);
                    }
                }, new RewardedAdsDelegate() {
                    @Override
                    public void adIsReady() {
                        rewardedEvents.add("ready");
                    }

                    @Override
                    public void adIsNotReady() {
                        rewardedEvents.add("notReady");
                    }

                    @Override
                    public void adWillShow() {
                        rewardedEvents.add("willShow");
                    }

                    @Override
                    public void adDidClose() {
                        rewardedEvents.add("close");
                    }

                    @Override
                    public void adShouldReward() {
                        rewardedEvents.add("reward");
                    }

                    @Override
                    public void adShouldNotReward() {
                        rewardedEvents.add("noReward");
                    }
                });
    }

    /**
     * The configuration entries that enable TT Analytics with a key for this test's stream, which
     * is a leading character and the Base64 of region;stream;key;secret;token;expiration.
     */
    protected String analyticsConfiguration(String ttAnalyticsEntries) {
        // The fields are joined with ";", and the stream name is this test's file name, so the
        // records reach this test's file; the expiration is 0.
        String data = "us-west-1;" + stream.getName() + ";test-key;test-secret;test-token;0";
        // UTF-8 bytes, Base64 encoded, behind a leading "T".
        String key = "T" + Base64.getEncoder().encodeToString(data.getBytes(StandardCharsets.UTF_8));
        // ttAnalyticsEntries are placed inside the ttAnalytics object, after interval and key.
        return "\"userData\": {\"userId\": \"player-1\"}, \"ttAnalytics\": {\"interval\": 1, \"key\": \"" + key + "\""
                + (ttAnalyticsEntries.isEmpty() ? "" : ", " + ttAnalyticsEntries) + "}";
    }

    /** The records delivered to this test's stream, in order. */
    protected List<JSONObject> records() throws Exception {
        List<JSONObject> records = new ArrayList<>();
        // Each line of the stream file is one JSON record; a line that is not a JSON object throws
        // JSONException.
        for (String line : Files.readAllLines(stream.toPath())) {
            records.add(new JSONObject(line));
        }
        return records;
    }

    protected List<JSONObject> records(String eventName) throws Exception {
        List<JSONObject> named = new ArrayList<>();
        for (JSONObject record : records()) {
            // optString gives "" when eventName is absent, so such records never match a non-empty
            // name.
            if (record.optString("eventName").equals(eventName)) {
                named.add(record);
            }
        }
        return named;
    }

    /** Waits until the event has the given number of records and returns them. */
    protected List<JSONObject> awaitRecords(String eventName, int count) throws Exception {
        // BooleanSupplier cannot throw checked exceptions, so read errors are rethrown as
        // AssertionError.
        await(() -> {
            try {
                // ">=" accepts more records than asked for, so the returned list can be longer
                // than count.
                return records(eventName).size() >= count;
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
        // Read again after waiting, so records that arrived since the last check are included.
        return records(eventName);
    }

    protected JSONObject awaitRecord(String eventName) throws Exception {
        return awaitRecords(eventName, 1).get(0);
    }

    /** Serves the location rules script stand-in zipped, and answers its address. */
    protected String serveRulesScript() throws Exception {
        // One entry, location_rules.js, is copied from stubs/location_rules.js relative to the
        // working directory into rules/rules.zip under the server folder.
        File zip = new File(serverRoot, "rules/rules.zip");
        zip.getParentFile().mkdirs();
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            out.putNextEntry(new ZipEntry("location_rules.js"));
            out.write(Files.readAllBytes(Paths.get("stubs/location_rules.js")));
            out.closeEntry();
        }
        // The address is the server domain plus the path; no scheme is added here.
        return server.getDomain() + "/rules/rules.zip";
    }

    /** The views of this type over the game, in the activity's content view. */
    protected <T extends View> List<T> shown(Class<T> type) {
        // Views added with addContentView, such as ConsentManager's privacy WebView, are children
        // of this view, so shown(WebView.class) finds them.
        ViewGroup content = activity.findViewById(android.R.id.content);
        List<T> views = new ArrayList<>();
        // Only direct children are checked; nested views are not found.
        for (int i = 0; i < content.getChildCount(); i++) {
            if (type.isInstance(content.getChildAt(i))) {
                views.add(type.cast(content.getChildAt(i)));
            }
        }
        return views;
    }

    /** What the Unity player stand-in was given so far. */
    protected String unityMessages() {
        // The whole text printed since setUpHost, not just what is new since the last call.
        return unityOut.toString();
    }

    protected static void await(BooleanSupplier condition) throws InterruptedException {
        // Up to 200 rounds of an idle main looper and a 50 ms sleep, about 10 seconds, so
        // callbacks posted to the main thread get delivered while the test waits.
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        // One final idle and check, so a condition that became true during the last sleep still
        // passes; otherwise the test fails with "timed out".
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue("timed out", condition.getAsBoolean());
    }
}
