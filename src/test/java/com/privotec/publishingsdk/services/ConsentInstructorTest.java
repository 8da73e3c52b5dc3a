/*
 * Checks the consent flow. With a consent form in the start settings, the SDK reports the form
 * type to the Unity listener and holds back its configuration fetch until the game records a
 * consent, which a later launch then keeps. It also checks what shouldBlock and shouldConsent
 * answer for each consent mode, and that each shouldConsent answer is logged as a
 * forwardConsentMode analytics record.
 */
package com.privotec.publishingsdk.services;

import com.privotec.publishingsdk.GameHost;
import com.privotec.publishingsdk.core.ServiceManager;
import com.privotec.publishingsdk.unity.UnityUtils;

import org.json.JSONObject;
import org.junit.Test;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class ConsentInstructorTest extends GameHost {
    /**
     * Start settings that ask for a consent form of type CONSENT; every test here starts the SDK
     * with them.
     */
    private static final String ASK_FOR_CONSENT = "\"consent\": {\"formType\": \"CONSENT\"}";

    /**
     * The user id only arrives with the fetched configuration, so a null here shows the fetch has
     * not happened yet.
     */
    private String userId() {
        return ServiceManager.instance().getUserData().getUserId();
    }

    @Test
    public void startWaitsUntilTheGameRecordsConsentThenFetches() throws Exception {
        serveConfiguration("{\"userData\": {\"userId\": \"player-1\"}}");
        startSdk(ASK_FOR_CONSENT);
        // The consent-mode message was sent before any listener existed and goes out only once one
        // is registered, so the exact check on the next line can follow at once.
        UnityUtils.registerPsdkEventSystemGameObjectListener("PSDK");
        assertEquals("UnitySendMessage PSDK.OnRemoteConsentModeReady({\"consentFormType\":\"CONSENT\"})\n", unityMessages());
        // The pause gives a fetch time to finish, so the null id below shows the fetch is held
        // back and not merely slow.
        Thread.sleep(500);
        assertNull(userId());

        // Recording a consent releases the held fetch; the wait needs both the fetched id and the
        // ready message.
        ServiceManager.instance().getConsentInstructor().setConsent(ConsentType.PA);
        await(() -> "player-1".equals(userId()) && unityMessages().contains("PSDK.OnPSDKReady()"));

        // The next launch keeps the consent and fetches at once.
        serveConfiguration("{\"userData\": {\"userId\": \"player-2\"}}");
        startSdk(ASK_FOR_CONSENT);
        // Read straight after the second start, before any setConsent call, so PA can only come
        // from the first launch.
        assertEquals(ConsentType.PA, ServiceManager.instance().getConsentInstructor().getConsent());
        await(() -> "player-2".equals(userId()));
    }

    @Test
    public void shouldBlockFollowsTheTableForEachMode() throws Exception {
        startSdk(ASK_FOR_CONSENT);
        ConsentInstructor consent = (ConsentInstructor) ServiceManager.instance().getConsentInstructor();
        // Before any consent is recorded, shouldBlock answers true even for admob.
        assertTrue(consent.shouldBlock("admob"));
        for (ConsentType mode : ConsentType.values()) {
            consent.setConsent(mode);
            // Once any mode is set, AdMob and MOPUB_RV are never blocked while ADMOB_MED_FACEBOOK
            // always is; the mode name in each message shows which mode failed.
            assertFalse(mode.name(), consent.shouldBlock("AdMob"));
            assertFalse(mode.name(), consent.shouldBlock(PSDKConstants.Providers.MOPUB_RV));
            assertTrue(mode.name(), consent.shouldBlock(PSDKConstants.Providers.ADMOB_MED_FACEBOOK));
        }
        // forgetUser returns shouldBlock to its answer from before any consent.
        consent.forgetUser();
        assertTrue(consent.shouldBlock("admob"));
    }

    @Test
    public void shouldConsentAnswersPerModeAndLogsIt() throws Exception {
        serveConfiguration("{" + analyticsConfiguration("") + "}");
        startSdk(ASK_FOR_CONSENT);
        ConsentInstructor consent = (ConsentInstructor) ServiceManager.instance().getConsentInstructor();
        ConsentType[] modes = {ConsentType.NE, ConsentType.PA, ConsentType.NPA, ConsentType.UA};
        // Paired by index: NE and PA give true, NPA and UA give false.
        boolean[] expected = {true, true, false, false};
        for (int i = 0; i < modes.length; i++) {
            consent.setConsent(modes[i]);
            assertEquals(modes[i].name(), expected[i], consent.shouldConsent("AdMob"));
        }
        assertFalse(consent.shouldConsent("unknown"));

        // Five records are awaited, but only the first four are checked, against the AdMob calls
        // in order.
        List<JSONObject> logged = awaitRecords("forwardConsentMode", 5);
        for (int i = 0; i < modes.length; i++) {
            JSONObject params = logged.get(i).getJSONObject("params");
            assertEquals("AdMob", params.getString("adNetwork"));
            // isConsentRequired is false only for NE and isUnderAge is true only for UA; for NPA
            // that gives true, false and a requestPersonalizedAds of false.
            assertEquals(modes[i] != ConsentType.NE, params.getBoolean("isConsentRequired"));
            assertEquals(modes[i] == ConsentType.UA, params.getBoolean("isUnderAge"));
            assertEquals(expected[i], params.getBoolean("requestPersonalizedAds"));
        }
    }
}
