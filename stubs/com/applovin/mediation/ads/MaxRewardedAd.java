/*
 * Stand-in for the ad SDK's rewarded ad: one ad per unit ID, the plain full-screen ad service of
 * MaxFullscreenAd, and a reward of one "reward" granted at each show.
 */
package com.applovin.mediation.ads;

import android.app.Activity;

import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxReward;
import com.applovin.mediation.MaxRewardedAdListener;

import java.util.HashMap;
import java.util.Map;

public class MaxRewardedAd
    extends MaxFullscreenAd<MaxRewardedAdListener>
{
    private static final Map<String, MaxRewardedAd> sInstances = new HashMap<>();

    private MaxRewardedAd(final String adUnitId)
    {
        super( adUnitId );
    }

    public static MaxRewardedAd getInstance(final String adUnitId, final Activity activity)
    {
        MaxRewardedAd ad = sInstances.get( adUnitId );
        if ( ad == null )
        {
            ad = new MaxRewardedAd( adUnitId );
            sInstances.put( adUnitId, ad );
        }
        return ad;
    }

    @Override
    void onShown(final MaxAd ad)
    {
        mListener.onUserRewarded( ad, new MaxReward( "reward", 1 ) );
    }
}
