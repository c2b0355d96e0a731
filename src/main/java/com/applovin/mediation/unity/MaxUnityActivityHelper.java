/*
 * Returns the Activity Unity currently exposes through UnityPlayer.currentActivity, read fresh at
 * each call.
 */
package com.applovin.mediation.unity;

import android.app.Activity;

import com.unity3d.player.UnityPlayer;

/**
 * Activity lookup via Unity's {@link UnityPlayer#currentActivity}.
 */
public class MaxUnityActivityHelper
{
    public static Activity getCurrentActivity()
    {
        return UnityPlayer.currentActivity;
    }
}
