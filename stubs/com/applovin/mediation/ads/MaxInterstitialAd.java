/*
 * Stand-in for the ad SDK's interstitial ad: the plain full-screen ad service of MaxFullscreenAd.
 */
package com.applovin.mediation.ads;

import android.app.Activity;

import com.applovin.mediation.MaxAdListener;

public class MaxInterstitialAd
    extends MaxFullscreenAd<MaxAdListener>
{
    public MaxInterstitialAd(final String adUnitId, final Activity activity)
    {
        super( adUnitId );
    }
}
