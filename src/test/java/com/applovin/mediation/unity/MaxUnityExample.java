/*
 * The start: the game engine is a host these machines lack, so this plays its part under
 * Robolectric, the Android host. It puts an Activity where the engine keeps it, calls both managers
 * as the engine's scripts would and prints every message that reached the engine. It asserts
 * nothing; run it by name as the README says.
 */
package com.applovin.mediation.unity;

import android.app.Activity;

import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class MaxUnityExample
{
    @Test
    public void run()
    {
        UnityPlayer.currentActivity = Robolectric.buildActivity( Activity.class ).setup().get();
        final Activity activity = MaxUnityActivityHelper.getCurrentActivity();

        final MaxUnityInterstitialManager interstitials = new MaxUnityInterstitialManager();
        interstitials.loadAd( "interstitial-unit", activity );
        interstitials.loadAd( "", activity );
        System.out.println( "interstitial ready: " + interstitials.isReady( "interstitial-unit" ) );
        interstitials.setExtraParameter( "interstitial-unit", "disable_auto_retries", "true" );
        interstitials.setLocalExtraParameterJson( "interstitial-unit", "amazon_ad_response", "{\"value\":true}" );
        interstitials.showAd( "interstitial-unit", "level_end", "player-42" );
        interstitials.showAd( "never-loaded-interstitial", "level_end", "" );

        final MaxUnityRewardedManager rewarded = new MaxUnityRewardedManager();
        rewarded.loadAd( "rewarded-unit", activity );
        rewarded.loadAd( "", activity );
        System.out.println( "rewarded ready: " + rewarded.isReady( "rewarded-unit" ) );
        rewarded.setExtraParameter( "rewarded-unit", "disable_auto_retries", "true" );
        rewarded.setLocalExtraParameterJson( "rewarded-unit", "amazon_ad_response", "not json" );
        rewarded.showAd( "rewarded-unit", "extra_life", "player-42" );
        rewarded.showAd( "never-loaded-rewarded", "extra_life", null );

        for ( final ShadowLog.LogItem item : ShadowLog.getLogsForTag( "UnityPlayer" ) )
        {
            System.out.println( item.msg );
        }
    }
}
