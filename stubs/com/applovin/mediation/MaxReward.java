/*
 * Stand-in for the ad SDK's reward: a label and an amount.
 */
package com.applovin.mediation;

public class MaxReward
{
    private final String mLabel;
    private final int mAmount;

    public MaxReward(final String label, final int amount)
    {
        mLabel = label;
        mAmount = amount;
    }

    public String getLabel()
    {
        return mLabel;
    }

    public int getAmount()
    {
        return mAmount;
    }
}
