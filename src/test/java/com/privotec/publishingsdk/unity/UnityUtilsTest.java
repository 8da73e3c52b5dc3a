/*
 * Checks that messages to Unity are held until a listener game object is registered and then go
 * out in the order they were sent. It also checks that a message sent later from another thread
 * still arrives.
 */
package com.privotec.publishingsdk.unity;

import com.privotec.publishingsdk.GameHost;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class UnityUtilsTest extends GameHost {

    @Test
    public void messagesWaitForTheListenerThenGoOutInOrder() throws Exception {
        UnityUtils.psdkUnitySendMessage("OnFirst", "1");
        UnityUtils.blockTouches(true);
        // No listener yet, so neither message has gone out.
        assertEquals("", unityMessages());

        UnityUtils.registerPsdkEventSystemGameObjectListener("PSDK");
        assertEquals("UnitySendMessage PSDK.OnFirst(1)\nUnitySendMessage PSDK.BlockTouches()\n", unityMessages());

        // From another thread a message goes through the activity's UI thread.
        Thread thread = new Thread(() -> UnityUtils.psdkUnitySendMessage("OnLater", ""));
        thread.start();
        thread.join();
        // join only means the call returned; delivery happens later on the UI thread, so the test
        // waits for it.
        await(() -> unityMessages().endsWith("UnitySendMessage PSDK.OnLater()\n"));
    }
}
