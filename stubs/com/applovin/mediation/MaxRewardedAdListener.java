/*
 * Stand-in for the ad SDK's rewarded ad listener: the ad callbacks plus the reward.
 */
package com.applovin.mediation;

public interface MaxRewardedAdListener
    extends MaxAdListener
{
    void onUserRewarded(MaxAd ad, MaxReward reward);
}
