/*
 * Stand-in for the ad SDK's revenue listener.
 */
package com.applovin.mediation;

public interface MaxAdRevenueListener
{
    void onAdRevenuePaid(MaxAd ad);
}
