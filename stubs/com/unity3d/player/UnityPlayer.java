package com.unity3d.player;

import android.app.Activity;
import android.util.Log;

/**
 * Stand-in for the Unity engine's player class, which can't be had outside Unity. It holds only what
 * the plug-in uses: the game's activity, and UnitySendMessage, which here writes each message to the
 * log under the tag "UnityPlayer" as "gameObject.method: message" instead of handing it to the game.
 * It is compiled for the build and the tests and left out of the plug-in jar.
 */
public class UnityPlayer {
    public static Activity currentActivity;

    public static void UnitySendMessage(String gameObject, String methodName, String message) {
        Log.i("UnityPlayer", gameObject + "." + methodName + ": " + message);
    }
}
