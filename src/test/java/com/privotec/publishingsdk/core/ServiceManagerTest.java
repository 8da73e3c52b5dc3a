/*
 * Tests start-up through ServiceManager. It covers fetching the remote configuration and reporting
 * ready to the Unity listener, and falling back to the cached copy from an earlier run when
 * offline or when the fetch fails. It also checks that a limited-tracking advertising id is
 * withheld and that sessions are counted across starts and pauses. readyCount counts OnPSDKReady
 * messages in the recorded Unity output, so tests that start more than once wait for the count to
 * equal the number of starts.
 */
package com.privotec.publishingsdk.core;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Binder;
import android.os.Parcel;

import com.privotec.publishingsdk.GameHost;
import com.privotec.publishingsdk.unity.UnityUtils;

import java.io.File;
import java.time.Duration;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowSystemClock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ServiceManagerTest extends GameHost {

    private String userId() {
        return ServiceManager.instance().getUserData().getUserId();
    }

    private int readyCount() {
        // A limit of -1 keeps trailing empty pieces, so the piece count is always the match count
        // plus one, e.g. two messages give three pieces.
        return unityMessages().split("PSDK.OnPSDKReady\\(\\)", -1).length - 1;
    }

    /** Waits for the first fetch's cached copy, which is written 5 s after it. */
    private File fetchAndCache(String userId) throws Exception {
        // The served file is returned so a caller can break it for later starts.
        File config = serveConfiguration("{\"userData\": {\"userId\": \"" + userId + "\"}}");
        startSdk("");
        UnityUtils.registerPsdkEventSystemGameObjectListener("PSDK");
        File cache = new File(activity.getCacheDir(), "ttpsdk/configuration.json");
        await(() -> cache.length() > 0 && readyCount() == 1);
        assertEquals(userId, userId());
        return config;
    }

    @Test
    public void startFetchesTheConfigurationAndReportsReady() throws Exception {
        serveConfiguration("{\"userData\": {\"userId\": \"player-1\"}}");
        startSdk("");
        UnityUtils.registerPsdkEventSystemGameObjectListener("PSDK");
        await(() -> readyCount() == 1);
        // The remote consent mode message comes before the ready message in the output.
        assertTrue(unityMessages().startsWith("UnitySendMessage PSDK.OnRemoteConsentModeReady({\"consentFormType\":\"NONE\"})"));
        assertEquals("player-1", userId());
    }

    @Test
    public void withoutAUserIdAnAdvertisingIdWhoseTrackingIsLimitedIsNotSent() throws Exception {
        ComponentName service = new ComponentName("com.google.android.gms", "com.google.android.gms.AdIdService");
        shadowOf(activity.getPackageManager()).addServiceIfNotPresent(service);
        shadowOf(activity.getPackageManager()).addIntentFilterForService(service, new IntentFilter("com.google.android.gms.ads.identifier.service.START"));
        // Any transaction other than 1 answers 1, the value this test expects to mean tracking is
        // limited.
        shadowOf(activity.getApplication()).setComponentNameAndServiceForBindService(service, new Binder() {
            @Override
            protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) {
                reply.writeNoException();
                if (code == 1) {
                    reply.writeString("ad-id-1");
                } else {
                    reply.writeInt(1);
                }
                return true;
            }
        });
        startSdk("");
        await(() -> server.requests().stream().anyMatch(request -> request.startsWith("/remote-config/")));
        String request = server.requests().get(0);
        // The request carries "anonymous" as the idfa, and the id from the binder appears nowhere
        // in it.
        assertTrue(request, request.contains("\"idfa\":\"anonymous\"") && !request.contains("ad-id-1"));
    }

    @Test
    public void offlineTheCachedConfigurationFromAnEarlierRunIsUsed() throws Exception {
        fetchAndCache("player-1");
        serveConfiguration("{\"userData\": {\"userId\": \"player-2\"}}");
        ConnectivityManager connectivity = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network the start counts as offline.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        startSdk("");
        await(() -> readyCount() == 2);
        assertEquals("player-1", userId());
    }

    @Test
    public void aServerErrorAnUnknownAppOrBadJsonFallsBackToTheCache() throws Exception {
        File config = fetchAndCache("player-1");
        int starts = 1;
        // A folder where the file should be can't be read: the server answers 500.
        config.delete();
        config.mkdir();
        String[] failures = {"500", "404", "{\"userData\": {\"userId\": \"player-2\"}"};
        for (String failure : failures) {
            // A missing file answers 404, and JSON with an unclosed brace stands for a bad body.
            if (failure.equals("404")) {
                config.delete();
            } else if (failure.startsWith("{")) {
                serveConfiguration(failure);
            }
            startSdk("");
            // The lambda needs an effectively final copy of the running start count.
            final int expected = ++starts;
            await(() -> readyCount() == expected);
            // The failure case is the assertion message, so a broken case names itself.
            assertEquals(failure, "player-1", userId());
        }
    }

    @Test
    public void eachStartOrLongPauseIsANewSessionAndAPlainResumeIsNot() throws Exception {
        startSdk("");
        AppLifeCycleMgr appLifeCycleMgr = ServiceManager.instance().getAppLifeCycleMgr();
        long session = appLifeCycleMgr.getSessionNumber();
        appLifeCycleMgr.onActivityPaused(activity);
        appLifeCycleMgr.onActivityResumed(activity);
        // A short pause followed by a resume keeps the session number unchanged.
        assertEquals(session, appLifeCycleMgr.getSessionNumber());
        appLifeCycleMgr.onActivityPaused(activity);
        ShadowSystemClock.advanceBy(Duration.ofMinutes(31));
        appLifeCycleMgr.onActivityResumed(activity);
        // A pause longer than 30 minutes makes the next resume count as a new session.
        assertEquals(session + 1, appLifeCycleMgr.getSessionNumber());
        startSdk("");
        // A new start counts as one more session, even with a fresh service manager.
        assertEquals(session + 2, ServiceManager.instance().getAppLifeCycleMgr().getSessionNumber());
    }

    @Test
    public void anotherActivityOfTheAppLeavesTheGameInTheForeground() throws Exception {
        startSdk("");
        long session = ServiceManager.instance().getAppLifeCycleMgr().getSessionNumber();
        // Another activity's whole lifecycle runs; a location show still gets handled and the
        // session number stays the same.
        Robolectric.buildActivity(Activity.class).setup().pause().stop().destroy();
        ServiceManager.instance().getLocationMgr().show("nowhere");
        await(() -> locationEvents.contains("showFailed:nowhere"));
        assertEquals(session, ServiceManager.instance().getAppLifeCycleMgr().getSessionNumber());
    }
}
