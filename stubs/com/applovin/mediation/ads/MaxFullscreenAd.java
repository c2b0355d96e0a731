/*
 * Stand-in for the ad SDK's full-screen ad service, shared by the interstitial and rewarded
 * stand-ins. A plain ad service: loading an empty unit ID fails, any other unit becomes ready at
 * once; showing raises displayed, revenue, (for a rewarded ad) the reward, then hidden, and
 * leaves the ad unready until it is loaded again. Parameters are kept per ad and logged.
 */
package com.applovin.mediation.ads;

import android.text.TextUtils;
import android.util.Log;

import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdListener;
import com.applovin.mediation.MaxAdRevenueListener;
import com.applovin.mediation.MaxError;

import java.util.HashMap;
import java.util.Map;

abstract class MaxFullscreenAd<L extends MaxAdListener>
{
    private static final String TAG = "MaxFullscreenAd";

    private final String mAdUnitId;
    private final Map<String, String> mExtraParameters = new HashMap<>();
    private final Map<String, Object> mLocalExtraParameters = new HashMap<>();
    protected L mListener;
    private MaxAdRevenueListener mRevenueListener;
    private boolean mReady;

    MaxFullscreenAd(final String adUnitId)
    {
        mAdUnitId = adUnitId;
    }

    public void setListener(final L listener)
    {
        mListener = listener;
    }

    public void setRevenueListener(final MaxAdRevenueListener listener)
    {
        mRevenueListener = listener;
    }

    public void loadAd()
    {
        if ( TextUtils.isEmpty( mAdUnitId ) )
        {
            mListener.onAdLoadFailed( mAdUnitId, new MaxError( -1, "Empty ad unit ID" ) );
            return;
        }
        mReady = true;
        mListener.onAdLoaded( new MaxAd( mAdUnitId, null ) );
    }

    public boolean isReady()
    {
        return mReady;
    }

    public void setExtraParameter(final String key, final String value)
    {
        mExtraParameters.put( key, value );
        Log.d( TAG, mAdUnitId + " extra parameters: " + mExtraParameters );
    }

    public void setLocalExtraParameter(final String key, final Object value)
    {
        mLocalExtraParameters.put( key, value );
        Log.d( TAG, mAdUnitId + " local extra parameters: " + mLocalExtraParameters );
    }

    public void showAd(final String placement)
    {
        final MaxAd ad = new MaxAd( mAdUnitId, placement );
        mReady = false;
        mListener.onAdDisplayed( ad );
        mRevenueListener.onAdRevenuePaid( ad );
        onShown( ad );
        mListener.onAdHidden( ad );
    }

    /**
     * Runs between the revenue and hidden callbacks of a show.
     */
    void onShown(final MaxAd ad)
    {
    }
}
