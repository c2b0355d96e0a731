/*
 * Stand-in for the ad SDK's ad description: the unit ID and placement of one ad.
 */
package com.applovin.mediation;

public class MaxAd
{
    private final String mAdUnitId;
    private final String mPlacement;

    public MaxAd(final String adUnitId, final String placement)
    {
        mAdUnitId = adUnitId;
        mPlacement = placement;
    }

    public String getAdUnitId()
    {
        return mAdUnitId;
    }

    public String getPlacement()
    {
        return mPlacement;
    }
}
