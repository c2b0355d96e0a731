/*
 * Stand-in for the game engine's player class, which these machines lack. It holds the engine's
 * current activity and logs each message sent to the engine's scripts, so a run or a test can
 * read what reached the engine.
 */
package com.unity3d.player;

import android.app.Activity;
import android.util.Log;

public class UnityPlayer
{
    private static final String TAG = "UnityPlayer";

    public static Activity currentActivity;

    public static void UnitySendMessage(final String gameObject, final String method, final String message)
    {
        Log.i( TAG, gameObject + "." + method + ": " + message );
    }
}
