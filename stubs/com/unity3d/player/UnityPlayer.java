package com.unity3d.player;

import android.app.Activity;

/**
 * Stand-in for the Unity player that hosts the game: only the members the SDK uses. It prints
 * each message the SDK sends to the game.
 */
public class UnityPlayer {
    public static Activity currentActivity;

    /**
     * Only prints the message, unlike Unity, which calls the named method on the named game
     * object.
     */
    public static void UnitySendMessage(String gameObject, String methodName, String parameters) {
        System.out.println("UnitySendMessage " + gameObject + "." + methodName + "(" + parameters + ")");
    }
}
