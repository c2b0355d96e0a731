/*
 * Keeps one MaxInterstitialAd per ad unit ID and turns its load, display, click, hide, failure and
 * revenue callbacks into named JSON events passed to MaxUnityPlugin.forwardEvent. loadAd builds
 * the ad and attaches both listeners on the first call for a unit, stores it in mAds, and then
 * loads. Later calls only reload the stored ad. The ready check, the parameter setters and showAd
 * all look the unit up in mAds, so they act only after loadAd has run for that unit. Showing an
 * unready or unknown unit yields a locally built failed-to-display event instead of a call into
 * the SDK.
 */
package com.applovin.mediation.unity;

import android.app.Activity;
import android.text.TextUtils;
import android.util.Log;

import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdListener;
import com.applovin.mediation.MaxAdRevenueListener;
import com.applovin.mediation.MaxError;
import com.applovin.mediation.ads.MaxInterstitialAd;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class MaxUnityInterstitialManager
{
    private static final String TAG = "MaxUnityInterstitial";

    /**
     * Maps each ad unit ID to its ad. Entries are added only by loadAd and never removed, so each
     * unit keeps one ad object for the life of this manager.
     */
    private final Map<String, MaxInterstitialAd> mAds = new HashMap<>();

    /**
     * Returns false both for a unit that was never loaded and for one whose stored ad reports not
     * ready.
     */
    public boolean isReady(final String adUnitId)
    {
        final MaxInterstitialAd ad = mAds.get( adUnitId );
        return ad != null && ad.isReady();
    }

    /**
     * The activity is used only when the ad is first built. A later call for the same unit reuses
     * the stored ad and ignores the activity passed in.
     */
    public void loadAd(final String adUnitId, final Activity activity)
    {
        Log.d( TAG, "loadAd: " + adUnitId );
        MaxInterstitialAd ad = mAds.get( adUnitId );
        if ( ad == null )
        {
            ad = new MaxInterstitialAd( adUnitId, activity );
            // Each callback below starts from the JSON that MaxUnityPlugin builds for the ad or
            // error, stamps the event name under "name", and forwards the serialized string. The
            // listener is attached once, at creation, so it serves every later load of this ad.
            ad.setListener( new MaxAdListener()
            {
                @Override
                public void onAdLoaded(final MaxAd maxAd)
                {
                    Log.d( TAG, "onAdLoaded: " + adUnitId );
                    final JSONObject info = MaxUnityPlugin.getAdInfo( maxAd );
                    // A JSONException from put is swallowed, so the event is still forwarded with
                    // whatever fields were written before it.
                    try
                    {
                        info.put( "name", "OnInterstitialLoadedEvent" );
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
                    // Error JSON carries no ad data, so the unit ID from the callback argument is
                    // added by hand to let the receiver tell which unit failed.
                    final JSONObject info = MaxUnityPlugin.getErrorInfo( error );
                    try
                    {
                        info.put( "name", "OnInterstitialLoadFailedEvent" );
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
                        info.put( "name", "OnInterstitialDisplayedEvent" );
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
                        info.put( "name", "OnInterstitialClickedEvent" );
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
                        info.put( "name", "OnInterstitialHiddenEvent" );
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
                        info.put( "name", "OnInterstitialAdFailedToDisplayEvent" );
                        // When the SDK supplies the ad, its fields are merged into the error JSON.
                        // A key present in both ends up with the ad's value, since put replaces.
                        // With a null ad the event holds only error fields and the name.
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
            } );

            // Revenue callbacks go through a separate listener but follow the same JSON-plus-name
            // pattern.
            ad.setRevenueListener( new MaxAdRevenueListener()
            {
                @Override
                public void onAdRevenuePaid(final MaxAd maxAd)
                {
                    Log.d( TAG, "onAdRevenuePaid: " + adUnitId );
                    final JSONObject info = MaxUnityPlugin.getAdInfo( maxAd );
                    try
                    {
                        info.put( "name", "OnInterstitialAdRevenuePaidEvent" );
                    }
                    catch ( JSONException ignored )
                    {
                    }
                    MaxUnityPlugin.forwardEvent( info.toString() );
                }
            } );

            // Stored only after both listeners are set, so any ad found in mAds is already wired
            // to forward events.
            mAds.put( adUnitId, ad );
        }
        // Runs on every call, for a new or a reused ad, so a repeated loadAd for the same unit
        // requests a fresh load on the stored ad.
        ad.loadAd();
    }

    /**
     * Does nothing for a unit that loadAd has not yet created, so a value set before the first
     * loadAd for that unit is dropped rather than kept.
     */
    public void setExtraParameter(final String adUnitId, final String key, final String value)
    {
        final MaxInterstitialAd ad = mAds.get( adUnitId );
        if ( ad != null )
        {
            ad.setExtraParameter( key, value );
        }
    }

    public void setLocalExtraParameter(final String adUnitId, final String key, final Object value)
    {
        final MaxInterstitialAd ad = mAds.get( adUnitId );
        if ( ad != null )
        {
            ad.setLocalExtraParameter( key, value );
        }
    }

    /**
     * Expects a JSON object wrapping the real value under "value", which lets callers pass typed
     * values as one string. Example: {"value":true} stores Boolean true, {"value":[1,2]} stores a
     * JSONArray, and {"other":1} stores null because opt finds no "value" key. Input that is not a
     * JSON object, such as abc, falls to the catch and is stored as the raw string.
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
            setLocalExtraParameter( adUnitId, key, jsonValue );
        }
    }

    /**
     * placement is passed straight to showAd. customData, when non-empty, is attached as the
     * custom_data extra parameter just before showing.
     */
    public void showAd(final String adUnitId, final String placement, final String customData)
    {
        final MaxInterstitialAd ad = mAds.get( adUnitId );
        // An unknown unit and an unready ad get the same treatment: a failed-to-display event
        // built here with no ad fields, under the same event name an SDK display failure uses.
        if ( ad == null || !ad.isReady() )
        {
            final JSONObject error = new JSONObject();
            try
            {
                error.put( "name", "OnInterstitialAdFailedToDisplayEvent" );
                error.put( "adUnitId", adUnitId );
                // The fixed code and message set here mark this locally produced failure and do
                // not come from a MaxError.
                error.put( "errorCode", -24 );
                error.put( "errorMessage", "Ad not ready" );
            }
            catch ( JSONException ignored )
            {
            }
            MaxUnityPlugin.forwardEvent( error.toString() );
            return;
        }

        // TextUtils.isEmpty is true for both null and "", so neither is sent as custom_data.
        if ( !TextUtils.isEmpty( customData ) )
        {
            ad.setExtraParameter( "custom_data", customData );
        }

        ad.showAd( placement );
    }
}
