/*
 * Stand-in for the ad SDK's error: a code and a message.
 */
package com.applovin.mediation;

public class MaxError
{
    private final int mCode;
    private final String mMessage;

    public MaxError(final int code, final String message)
    {
        mCode = code;
        mMessage = message;
    }

    public int getCode()
    {
        return mCode;
    }

    public String getMessage()
    {
        return mMessage;
    }
}
