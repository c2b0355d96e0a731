/*
 * Builds the JSON the managers send for an ad or an error, and hands each finished event to the
 * engine's scripts: UnitySendMessage reaches the method FORWARD_METHOD of the game object
 * GAME_OBJECT.
 */
package com.applovin.mediation.unity;

import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxError;
import com.unity3d.player.UnityPlayer;

import org.json.JSONException;
import org.json.JSONObject;

public class MaxUnityPlugin
{
    private static final String GAME_OBJECT    = "MaxAdEvents";
    private static final String FORWARD_METHOD = "ForwardEvent";

    /**
     * A new object on each call, so the caller may add the event's name to it.
     */
    public static JSONObject getAdInfo(final MaxAd ad)
    {
        final JSONObject info = new JSONObject();
        try
        {
            info.put( "adUnitId", ad.getAdUnitId() );
            info.put( "placement", ad.getPlacement() );
        }
        catch ( JSONException ignored )
        {
        }
        return info;
    }

    public static JSONObject getErrorInfo(final MaxError error)
    {
        final JSONObject info = new JSONObject();
        try
        {
            info.put( "errorCode", error.getCode() );
            info.put( "errorMessage", error.getMessage() );
        }
        catch ( JSONException ignored )
        {
        }
        return info;
    }

    public static void forwardEvent(final String json)
    {
        UnityPlayer.UnitySendMessage( GAME_OBJECT, FORWARD_METHOD, json );
    }
}
