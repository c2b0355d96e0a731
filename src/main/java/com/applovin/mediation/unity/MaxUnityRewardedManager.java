/*
 * Tracks one MaxRewardedAd per ad unit ID, obtained through MaxRewardedAd.getInstance on the first
 * loadAd for that unit, and relays its SDK callbacks to MaxUnityPlugin.forwardEvent as JSON
 * strings identified by a "name" field. Besides load, display, click, hide, failure and revenue
 * events, a reward callback adds the reward label and amount. Every other public method finds the
 * ad in mAds, so each takes effect only once loadAd has run for the unit. When showAd finds no
 * ready ad, it forwards a locally built failed-to-display event rather than calling the SDK.
 */
package com.applovin.mediation.unity;

import android.app.Activity;
import android.text.TextUtils;
import android.util.Log;

import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdRevenueListener;
import com.applovin.mediation.MaxError;
import com.applovin.mediation.MaxReward;
import com.applovin.mediation.MaxRewardedAdListener;
import com.applovin.mediation.ads.MaxRewardedAd;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class MaxUnityRewardedManager
{
    private static final String TAG = "MaxUnityRewarded";

    /**
     * Filled only by loadAd, with one ad per unit ID and no removal. This map is the single place
     * the other methods look ads up.
     */
    private final Map<String, MaxRewardedAd> mAds = new HashMap<>();

    /**
     * Returns false for units never passed to loadAd as well as for stored ads that are not ready,
     * so the caller cannot tell the two cases apart.
     */
    public boolean isReady(final String adUnitId)
    {
        final MaxRewardedAd ad = mAds.get( adUnitId );
        return ad != null && ad.isReady();
    }

    /**
     * Only the first call per unit uses the activity. Afterwards the stored ad is reloaded
     * regardless of which activity is given.
     */
    public void loadAd(final String adUnitId, final Activity activity)
    {
        Log.d( TAG, "loadAd: " + adUnitId );
        MaxRewardedAd ad = mAds.get( adUnitId );
        if ( ad == null )
        {
            // The ad comes from the SDK's getInstance factory rather than a constructor. This
            // manager still keeps its own reference in mAds and attaches listeners only when that
            // map has no entry for the unit.
            ad = MaxRewardedAd.getInstance( adUnitId, activity );
            // Each handler logs, takes the ad or error JSON from MaxUnityPlugin, sets the event
            // name and forwards the string. adUnitId is the value captured from the loadAd call
            // that created the ad.
            ad.setListener( new MaxRewardedAdListener()
            {
                @Override
                public void onAdLoaded(final MaxAd maxAd)
                {
                    Log.d( TAG, "onAdLoaded: " + adUnitId );
                    final JSONObject info = MaxUnityPlugin.getAdInfo( maxAd );
                    // A failing put is caught and ignored, so forwarding still happens with the
                    // fields added up to that point.
                    try
                    {
                        info.put( "name", "OnRewardedAdLoadedEvent" );
                    }
                    catch ( JSONException ignored )
                    {
                    }
                    MaxUnityPlugin.forwardEvent( info.toString() );
                }

                @Override
                public void onAdLoadFailed(final String unitId, final MaxError error)
                {
                    Log.w( TAG, "onAdLoadFailed: " + unitId + " code=" + error.getCode() + " msg=" + error.getMessage() );
                    // The error JSON has no ad fields, so the failing unit ID from the callback is
                    // added explicitly.
                    final JSONObject info = MaxUnityPlugin.getErrorInfo( error );
                    try
                    {
                        info.put( "name", "OnRewardedAdLoadFailedEvent" );
                        info.put( "adUnitId", unitId );
                    }
                    catch ( JSONException ignored )
                    {
                    }
                    MaxUnityPlugin.forwardEvent( info.toString() );
                }

                @Override
                public void onAdDisplayed(final MaxAd maxAd)
                {
                    Log.d( TAG, "onAdDisplayed: " + adUnitId );
                    final JSONObject info = MaxUnityPlugin.getAdInfo( maxAd );
                    try
                    {
                        info.put( "name", "OnRewardedAdDisplayedEvent" );
                    }
                    catch ( JSONException ignored )
                    {
                    }
                    MaxUnityPlugin.forwardEvent( info.toString() );
                }

                @Override
                public void onAdClicked(final MaxAd maxAd)
                {
                    Log.d( TAG, "onAdClicked: " + adUnitId );
                    final JSONObject info = MaxUnityPlugin.getAdInfo( maxAd );
                    try
                    {
                        info.put( "name", "OnRewardedAdClickedEvent" );
                    }
                    catch ( JSONException ignored )
                    {
                    }
                    MaxUnityPlugin.forwardEvent( info.toString() );
                }

                @Override
                public void onAdHidden(final MaxAd maxAd)
                {
                    Log.d( TAG, "onAdHidden: " + adUnitId );
                    final JSONObject info = MaxUnityPlugin.getAdInfo( maxAd );
                    try
                    {
                        info.put( "name", "OnRewardedAdHiddenEvent" );
                    }
                    catch ( JSONException ignored )
                    {
                    }
                    MaxUnityPlugin.forwardEvent( info.toString() );
                }

                @Override
                public void onAdDisplayFailed(final MaxAd maxAd, final MaxError error)
                {
                    Log.w( TAG, "onAdDisplayFailed: " + adUnitId + " code=" + error.getCode() + " msg=" + error.getMessage() );
                    final JSONObject info = MaxUnityPlugin.getErrorInfo( error );
                    try
                    {
                        info.put( "name", "OnRewardedAdFailedToDisplayEvent" );
                        // With a non-null ad, every ad field is copied into the error JSON,
                        // overwriting an error field with the same key. With a null ad, only the
                        // error fields and the name are sent.
                        if ( maxAd != null )
                        {
                            final JSONObject adInfo = MaxUnityPlugin.getAdInfo( maxAd );
                            final Iterator<String> keys = adInfo.keys();
                            while ( keys.hasNext() )
                            {
                                final String key = keys.next();
                                info.put( key, adInfo.opt( key ) );
                            }
                        }
                    }
                    catch ( JSONException ignored )
                    {
                    }
                    MaxUnityPlugin.forwardEvent( info.toString() );
                }

                @Override
                public void onUserRewarded(final MaxAd maxAd, final MaxReward reward)
                {
                    // The reward may be null, and both the log line and the JSON fall back to
                    // defaults in that case.
                    Log.d( TAG, "onUserRewarded: " + adUnitId + " reward=" + ( reward != null ? ( reward.getAmount() + " " + reward.getLabel() ) : "null" ) );
                    final JSONObject info = MaxUnityPlugin.getAdInfo( maxAd );
                    try
                    {
                        info.put( "name", "OnRewardedAdReceivedRewardEvent" );
                        // The defaults keep both keys present: a null reward yields rewardLabel ""
                        // and rewardAmount 0. Example: a reward of 10 labeled coins yields
                        // rewardLabel coins and rewardAmount 10.
                        info.put( "rewardLabel", reward != null ? reward.getLabel() : "" );
                        info.put( "rewardAmount", reward != null ? reward.getAmount() : 0 );
                    }
                    catch ( JSONException ignored )
                    {
                    }
                    MaxUnityPlugin.forwardEvent( info.toString() );
                }
            } );

            // Revenue arrives through its own listener and is forwarded in the same shape as the
            // other ad events.
            ad.setRevenueListener( new MaxAdRevenueListener()
            {
                @Override
                public void onAdRevenuePaid(final MaxAd maxAd)
                {
                    Log.d( TAG, "onAdRevenuePaid: " + adUnitId );
                    final JSONObject info = MaxUnityPlugin.getAdInfo( maxAd );
                    try
                    {
                        info.put( "name", "OnRewardedAdRevenuePaidEvent" );
                    }
                    catch ( JSONException ignored )
                    {
                    }
                    MaxUnityPlugin.forwardEvent( info.toString() );
                }
            } );

            // Added only after both listeners are attached, so a stored ad always forwards its
            // callbacks.
            mAds.put( adUnitId, ad );
        }
        // Called for new and reused ads alike, so a repeated loadAd on the same unit reloads the
        // stored ad.
        ad.loadAd();
    }

    /**
     * Does nothing until loadAd has created the unit's ad. A value set earlier is dropped rather
     * than queued.
     */
    public void setExtraParameter(final String adUnitId, final String key, final String value)
    {
        final MaxRewardedAd ad = mAds.get( adUnitId );
        if ( ad != null )
        {
            ad.setExtraParameter( key, value );
        }
    }

    /**
     * Follows the same rule as setExtraParameter: an unknown unit makes this a silent no-op.
     */
    public void setLocalExtraParameter(final String adUnitId, final String key, final Object value)
    {
        final MaxRewardedAd ad = mAds.get( adUnitId );
        if ( ad != null )
        {
            ad.setLocalExtraParameter( key, value );
        }
    }

    /**
     * Unwraps a JSON object of the form {"value": ...} so typed values can cross as one string.
     * Example: {"value":5} passes Integer 5, {"value":{"a":1}} passes a JSONObject, and {"b":1}
     * passes null because opt finds no "value" key.
     */
    public void setLocalExtraParameterJson(final String adUnitId, final String key, final String jsonValue)
    {
        try
        {
            final JSONObject wrap = new JSONObject( jsonValue );
            setLocalExtraParameter( adUnitId, key, wrap.opt( "value" ) );
        }
        catch ( Exception e )
        {
            // Any string that does not parse as a JSON object, such as plain text or a bare array
            // like [1], is stored unchanged as a String.
            setLocalExtraParameter( adUnitId, key, jsonValue );
        }
    }

    /**
     * placement goes unchanged to the SDK's showAd, and non-empty customData is set as the
     * custom_data extra parameter first.
     */
    public void showAd(final String adUnitId, final String placement, final String customData)
    {
        final MaxRewardedAd ad = mAds.get( adUnitId );
        // Missing and unready ads both produce a locally built failed-to-display event carrying
        // only the unit ID, code and message. The method then returns without touching the SDK.
        if ( ad == null || !ad.isReady() )
        {
            final JSONObject error = new JSONObject();
            try
            {
                error.put( "name", "OnRewardedAdFailedToDisplayEvent" );
                error.put( "adUnitId", adUnitId );
                // The code and message are fixed here, because this path builds no MaxError.
                error.put( "errorCode", -24 );
                error.put( "errorMessage", "Ad not ready" );
            }
            catch ( JSONException ignored )
            {
            }
            MaxUnityPlugin.forwardEvent( error.toString() );
            return;
        }

        // Null and empty strings both skip this step, since TextUtils.isEmpty returns true for
        // either.
        if ( !TextUtils.isEmpty( customData ) )
        {
            ad.setExtraParameter( "custom_data", customData );
        }

        ad.showAd( placement );
    }
}
