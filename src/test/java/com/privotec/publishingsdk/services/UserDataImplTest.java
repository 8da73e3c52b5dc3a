/*
 * Checks that UserData answers from the fetched remote configuration: its userData section gives
 * the user id and the app list that isLocalApp checks. A configuration without that section leaves
 * the id null and isLocalApp false.
 */
package com.privotec.publishingsdk.services;

import com.privotec.publishingsdk.GameHost;
import com.privotec.publishingsdk.core.ServiceManager;
import com.privotec.publishingsdk.unity.UnityUtils;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class UserDataImplTest extends GameHost {

    @Test
    public void userDataAnswersFromTheFetchedConfiguration() throws Exception {
        serveConfiguration("{\"userData\": {\"userId\": \"player-1\", \"installedApps\": [\"com.example.game\"]}}");
        startSdk("");
        UserData userData = ServiceManager.instance().getUserData();
        // There is no consent form, so the fetch starts at once; the id shows it has arrived.
        await(() -> userData.getUserId() != null);
        assertEquals("player-1", userData.getUserId());
        assertTrue(userData.isLocalApp("com.example.game"));
        assertFalse(userData.isLocalApp("com.example.other"));
    }

    @Test
    public void aConfigurationWithNoUserDataHasNoUserAndNoApps() throws Exception {
        serveConfiguration("{\"global\": {\"logLevel\": 2}}");
        startSdk("");
        UnityUtils.registerPsdkEventSystemGameObjectListener("PSDK");
        // The id stays null here and can't be waited on, so the ready message marks the end of the
        // fetch.
        await(() -> unityMessages().contains("PSDK.OnPSDKReady()"));
        UserData userData = ServiceManager.instance().getUserData();
        assertNull(userData.getUserId());
        assertFalse(userData.isLocalApp("com.example.game"));
    }
}
