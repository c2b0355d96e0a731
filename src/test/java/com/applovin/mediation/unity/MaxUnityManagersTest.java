/*
 * Drives both managers and checks what reaches the engine by reading Robolectric's ShadowLog:
 * lines under the tag "UnityPlayer" are parsed back into JSON events, and lines under
 * "MaxFullscreenAd" show the parameters an ad holds. Most tests run the managers against the real
 * ad classes, whose loads and shows call the managers' listeners at once. The later tests call
 * loadMocks instead, which swaps the ad classes for Mockito mocks so that calls can be verified
 * and captured listeners fired by hand. tearDown closes those mocks after each test.
 */
package com.applovin.mediation.unity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.anyString;
import static org.mockito.ArgumentMatchers.eq;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.mockConstruction;
import static org.mockito.Mockito.mockStatic;
import static org.mockito.Mockito.times;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import android.app.Activity;

import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdListener;
import com.applovin.mediation.MaxError;
import com.applovin.mediation.MaxRewardedAdListener;
import com.applovin.mediation.ads.MaxInterstitialAd;
import com.applovin.mediation.ads.MaxRewardedAd;
import com.unity3d.player.UnityPlayer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mockito.ArgumentCaptor;
import org.mockito.MockedConstruction;
import org.mockito.MockedStatic;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/**
 * Rewarded ads are one per unit ID for the whole run, so each test names its own units.
 */
@RunWith(RobolectricTestRunner.class)
public class MaxUnityManagersTest
{
    /**
     * UnityPlayer logs gameObject + "." + method + ": " + message, and MaxUnityPlugin sends to
     * "MaxAdEvents" and "ForwardEvent", so every forwarded event starts with this text and the
     * rest is the JSON.
     */
    private static final String PREFIX = "MaxAdEvents.ForwardEvent: ";

    /**
     * JUnit makes a new test instance for each test method, so each test starts with new managers;
     * only MaxRewardedAd's static instance map outlives a test.
     */
    private final MaxUnityInterstitialManager mInterstitials = new MaxUnityInterstitialManager();
    private final MaxUnityRewardedManager     mRewarded      = new MaxUnityRewardedManager();
    private Activity                          mActivity;
    /**
     * These stay null unless loadMocks ran in this test.
     */
    private MockedConstruction<MaxInterstitialAd> mInterstitialAds;
    private MockedStatic<MaxRewardedAd>       mRewardedFactory;
    private MaxRewardedAd                     mRewardedAd;

    /**
     * Sets a started Activity as the engine's current activity before each test, which the
     * managers are handed on load.
     */
    @Before
    public void setUp()
    {
        mActivity = Robolectric.buildActivity( Activity.class ).setup().get();
        UnityPlayer.currentActivity = mActivity;
    }

    /**
     * Closes the mocks that loadMocks opened.
     */
    @After
    public void tearDown()
    {
        // loadMocks opens both mocks together, so one null check covers both. A static mock left
        // open stays registered on the thread, and Mockito refuses to open a second one for the
        // same class.
        if ( mInterstitialAds != null )
        {
            mInterstitialAds.close();
            mRewardedFactory.close();
        }
    }

    /**
     * Replaces the ad SDK with ready mocks, loads unit "u" in both managers and returns the
     * interstitial mock.
     */
    private MaxInterstitialAd loadMocks()
    {
        // While this is open, each MaxInterstitialAd constructed is a mock whose isReady returns
        // true. Its loadAd and showAd do nothing, so no listener calls happen unless a test fires
        // them.
        mInterstitialAds = mockConstruction( MaxInterstitialAd.class, ( ad, context ) -> when( ad.isReady() ).thenReturn( true ) );
        mRewardedFactory = mockStatic( MaxRewardedAd.class );
        mRewardedAd = mock( MaxRewardedAd.class );
        when( mRewardedAd.isReady() ).thenReturn( true );
        // Every unit ID gets this same mock, so MaxRewardedAd's static map is never touched.
        mRewardedFactory.when( () -> MaxRewardedAd.getInstance( anyString(), any() ) ).thenReturn( mRewardedAd );
        mInterstitials.loadAd( "u", mActivity );
        mRewarded.loadAd( "u", mActivity );
        return mInterstitialAds.constructed().get( 0 );
    }

    private MaxAdListener interstitialListener()
    {
        final ArgumentCaptor<MaxAdListener> listener = ArgumentCaptor.forClass( MaxAdListener.class );
        // Captures the listener the manager registered on the mocked ad. Calling it stands in for
        // the ad's own callbacks, so it needs loadMocks to have run.
        verify( mInterstitialAds.constructed().get( 0 ) ).setListener( listener.capture() );
        return listener.getValue();
    }

    private MaxRewardedAdListener rewardedListener()
    {
        final ArgumentCaptor<MaxRewardedAdListener> listener = ArgumentCaptor.forClass( MaxRewardedAdListener.class );
        // The rewarded mock is shared by every unit, so this captures the listener the load of "u"
        // set.
        verify( mRewardedAd ).setListener( listener.capture() );
        return listener.getValue();
    }

    /**
     * Any engine log without PREFIX fails the test, with the log line as the message. The events
     * count from the start of this test, since Robolectric clears ShadowLog between tests.
     */
    private static List<JSONObject> events() throws JSONException
    {
        final List<JSONObject> events = new ArrayList<>();
        for ( final ShadowLog.LogItem item : ShadowLog.getLogsForTag( "UnityPlayer" ) )
        {
            assertTrue( item.msg, item.msg.startsWith( PREFIX ) );
            events.add( new JSONObject( item.msg.substring( PREFIX.length() ) ) );
        }
        return events;
    }

    private static List<String> names() throws JSONException
    {
        final List<String> names = new ArrayList<>();
        for ( final JSONObject event : events() )
        {
            names.add( event.getString( "name" ) );
        }
        return names;
    }

    /**
     * Throws IndexOutOfBoundsException when no event was sent.
     */
    private static JSONObject lastEvent() throws JSONException
    {
        final List<JSONObject> events = events();
        return events.get( events.size() - 1 );
    }

    /**
     * MaxFullscreenAd logs its whole map after each put, so after one put of key and value the log
     * holds "{key=value}".
     */
    private static String parameterLog()
    {
        final StringBuilder log = new StringBuilder();
        for ( final ShadowLog.LogItem item : ShadowLog.getLogsForTag( "MaxFullscreenAd" ) )
        {
            log.append( item.msg ).append( '\n' );
        }
        return log.toString();
    }

    // J1
    @Test
    public void currentActivityIsTheEnginesActivity()
    {
        // setUp stored mActivity in UnityPlayer.currentActivity; the helper must return that same
        // instance.
        assertSame( mActivity, MaxUnityActivityHelper.getCurrentActivity() );
    }

    // J2
    @Test
    public void interstitialLoadReachesTheEngine() throws JSONException
    {
        mInterstitials.loadAd( "inter-load", mActivity );
        assertEquals( "OnInterstitialLoadedEvent", lastEvent().getString( "name" ) );
        // The load event carries the unit ID from the loaded ad, and it is the newest event
        // because a non-empty unit loads at once.
        assertEquals( "inter-load", lastEvent().getString( "adUnitId" ) );
    }

    // J3
    @Test
    public void interstitialIsReadyOnlyWhenLoadedAndUnshown()
    {
        assertFalse( mInterstitials.isReady( "inter-ready" ) );
        mInterstitials.loadAd( "inter-ready", mActivity );
        assertTrue( mInterstitials.isReady( "inter-ready" ) );
        // MaxFullscreenAd.showAd clears the ready flag before its callbacks, so the unit is
        // unready after one show.
        mInterstitials.showAd( "inter-ready", null, null );
        assertFalse( mInterstitials.isReady( "inter-ready" ) );
    }

    // J4
    @Test
    public void interstitialParametersReachTheAd()
    {
        mInterstitials.loadAd( "inter-params", mActivity );
        mInterstitials.setExtraParameter( "inter-params", "key", "value" );
        // The JSON's "value" member is expected to be stored, so the local map logs as
        // "{local=7}".
        mInterstitials.setLocalExtraParameterJson( "inter-params", "local", "{\"value\":7}" );
        assertTrue( parameterLog().contains( "inter-params extra parameters: {key=value}" ) );
        assertTrue( parameterLog().contains( "inter-params local extra parameters: {local=7}" ) );
    }

    // J5
    @Test
    public void interstitialShowGivesItsEvents() throws JSONException
    {
        mInterstitials.loadAd( "inter-show", mActivity );
        mInterstitials.showAd( "inter-show", "menu", "data" );
        // The order follows MaxFullscreenAd.showAd: displayed, revenue, then hidden, with nothing
        // between for an interstitial. The hidden event carries the placement "menu" given to
        // showAd.
        assertEquals( Arrays.asList( "OnInterstitialLoadedEvent", "OnInterstitialDisplayedEvent", "OnInterstitialAdRevenuePaidEvent", "OnInterstitialHiddenEvent" ), names() );
        assertEquals( "menu", lastEvent().getString( "placement" ) );
        // Non-empty custom data is expected to reach the ad as the extra parameter "custom_data".
        assertTrue( parameterLog().contains( "inter-show extra parameters: {custom_data=data}" ) );
    }

    // J6
    @Test
    public void rewardedLoadReachesTheEngine() throws JSONException
    {
        mRewarded.loadAd( "rewarded-load", mActivity );
        assertEquals( "OnRewardedAdLoadedEvent", lastEvent().getString( "name" ) );
        assertEquals( "rewarded-load", lastEvent().getString( "adUnitId" ) );
    }

    // J7
    @Test
    public void rewardedIsReadyOnlyWhenLoadedAndUnshown()
    {
        // The name is used by no other test, so MaxRewardedAd's static map holds no ad for it that
        // an earlier test already loaded.
        assertFalse( mRewarded.isReady( "rewarded-ready" ) );
        mRewarded.loadAd( "rewarded-ready", mActivity );
        assertTrue( mRewarded.isReady( "rewarded-ready" ) );
        mRewarded.showAd( "rewarded-ready", null, null );
        assertFalse( mRewarded.isReady( "rewarded-ready" ) );
    }

    // J8
    @Test
    public void rewardedParametersReachTheAd()
    {
        mRewarded.loadAd( "rewarded-params", mActivity );
        mRewarded.setExtraParameter( "rewarded-params", "key", "value" );
        mRewarded.setLocalExtraParameterJson( "rewarded-params", "local", "{\"value\":7}" );
        assertTrue( parameterLog().contains( "rewarded-params extra parameters: {key=value}" ) );
        assertTrue( parameterLog().contains( "rewarded-params local extra parameters: {local=7}" ) );
    }

    // J9
    @Test
    public void rewardedShowGivesItsEventsAndTheReward() throws JSONException
    {
        mRewarded.loadAd( "rewarded-show", mActivity );
        mRewarded.showAd( "rewarded-show", "shop", "data" );
        // MaxRewardedAd.onShown grants the reward between revenue and hidden, so the events are: 0
        // loaded, 1 displayed, 2 revenue, 3 reward, 4 hidden.
        assertEquals( Arrays.asList( "OnRewardedAdLoadedEvent", "OnRewardedAdDisplayedEvent", "OnRewardedAdRevenuePaidEvent", "OnRewardedAdReceivedRewardEvent", "OnRewardedAdHiddenEvent" ), names() );
        final JSONObject reward = events().get( 3 );
        assertEquals( "shop", reward.getString( "placement" ) );
        // The reward comes from MaxRewardedAd.onShown, a label of "reward" and an amount of 1.
        assertEquals( "reward", reward.getString( "rewardLabel" ) );
        assertEquals( 1, reward.getInt( "rewardAmount" ) );
        assertTrue( parameterLog().contains( "rewarded-show extra parameters: {custom_data=data}" ) );
    }

    /**
     * An empty unit ID makes MaxFullscreenAd.loadAd fail with code -1, and the failure event still
     * carries the empty unit ID.
     */
    @Test
    public void loadFailureNamesTheUnit() throws JSONException
    {
        mInterstitials.loadAd( "", mActivity );
        mRewarded.loadAd( "", mActivity );
        for ( final JSONObject event : events() )
        {
            assertEquals( "", event.getString( "adUnitId" ) );
            assertEquals( -1, event.getInt( "errorCode" ) );
        }
        assertEquals( Arrays.asList( "OnInterstitialLoadFailedEvent", "OnRewardedAdLoadFailedEvent" ), names() );
    }

    /**
     * Expects showing an unknown or already shown unit to send a display failure with code -24 and
     * "Ad not ready".
     */
    @Test
    public void unknownAndUnreadyUnitsAreNotReady() throws JSONException
    {
        mInterstitials.showAd( "inter-unknown", null, null );
        mRewarded.showAd( "rewarded-unknown", null, null );
        mInterstitials.loadAd( "inter-shown", mActivity );
        mInterstitials.showAd( "inter-shown", null, null );
        mInterstitials.showAd( "inter-shown", null, null );
        mRewarded.loadAd( "rewarded-shown", mActivity );
        mRewarded.showAd( "rewarded-shown", null, null );
        mRewarded.showAd( "rewarded-shown", null, null );
        final List<JSONObject> events = events();
        // The 13 events: 0 and 1 fail for the unknown units; 2 to 5 are the interstitial's load,
        // displayed, revenue and hidden; 6 fails its second show; 7 to 11 are the rewarded load,
        // displayed, revenue, reward and hidden; 12 fails its second show.
        final List<JSONObject> notReady = Arrays.asList( events.get( 0 ), events.get( 1 ), events.get( 6 ), events.get( 12 ) );
        final List<String> units = Arrays.asList( "inter-unknown", "rewarded-unknown", "inter-shown", "rewarded-shown" );
        assertEquals( 13, events.size() );
        for ( int i = 0; i < notReady.size(); i++ )
        {
            assertTrue( notReady.get( i ).getString( "name" ).endsWith( "FailedToDisplayEvent" ) );
            assertEquals( units.get( i ), notReady.get( i ).getString( "adUnitId" ) );
            assertEquals( -24, notReady.get( i ).getInt( "errorCode" ) );
            assertEquals( "Ad not ready", notReady.get( i ).getString( "errorMessage" ) );
        }
    }

    /**
     * The mocks always report ready, so all three shows reach showAd("p"). Only "data" sets
     * custom_data, while "" and null skip it.
     */
    @Test
    public void customDataIsSetOnlyWhenNonEmpty()
    {
        final MaxInterstitialAd interstitial = loadMocks();
        for ( final String customData : Arrays.asList( "data", "", null ) )
        {
            mInterstitials.showAd( "u", "p", customData );
            mRewarded.showAd( "u", "p", customData );
        }
        verify( interstitial, times( 1 ) ).setExtraParameter( eq( "custom_data" ), any() );
        verify( interstitial ).setExtraParameter( "custom_data", "data" );
        verify( interstitial, times( 3 ) ).showAd( "p" );
        verify( mRewardedAd, times( 1 ) ).setExtraParameter( eq( "custom_data" ), any() );
        verify( mRewardedAd ).setExtraParameter( "custom_data", "data" );
        verify( mRewardedAd, times( 3 ) ).showAd( "p" );
    }

    /**
     * Expects a JSON object's "value" member to be stored, null when the object has no "value",
     * and text that is not JSON to be stored as it is.
     */
    @Test
    public void localJsonIsUnwrappedOrKeptRaw()
    {
        final MaxInterstitialAd interstitial = loadMocks();
        mInterstitials.setLocalExtraParameterJson( "u", "value", "{\"value\":true}" );
        mInterstitials.setLocalExtraParameterJson( "u", "none", "{\"other\":1}" );
        mInterstitials.setLocalExtraParameterJson( "u", "raw", "abc" );
        mRewarded.setLocalExtraParameterJson( "u", "value", "{\"value\":true}" );
        mRewarded.setLocalExtraParameterJson( "u", "none", "{\"other\":1}" );
        mRewarded.setLocalExtraParameterJson( "u", "raw", "abc" );
        verify( interstitial ).setLocalExtraParameter( "value", Boolean.TRUE );
        verify( interstitial ).setLocalExtraParameter( "none", null );
        verify( interstitial ).setLocalExtraParameter( "raw", "abc" );
        verify( mRewardedAd ).setLocalExtraParameter( "value", Boolean.TRUE );
        verify( mRewardedAd ).setLocalExtraParameter( "none", null );
        verify( mRewardedAd ).setLocalExtraParameter( "raw", "abc" );
    }

    /**
     * Expects a second load of the same unit to reuse the ad it holds: one construction, a single
     * getInstance call, but loadAd called twice on each ad.
     */
    @Test
    public void repeatedLoadReusesOneAd()
    {
        final MaxInterstitialAd interstitial = loadMocks();
        mInterstitials.loadAd( "u", mActivity );
        mRewarded.loadAd( "u", mActivity );
        assertEquals( 1, mInterstitialAds.constructed().size() );
        verify( interstitial, times( 2 ) ).loadAd();
        mRewardedFactory.verify( () -> MaxRewardedAd.getInstance( anyString(), any() ), times( 1 ) );
        verify( mRewardedAd, times( 2 ) ).loadAd();
    }

    /**
     * The calls alternate between interstitial and rewarded, with an ad for the first two and null
     * for the last two.
     */
    @Test
    public void displayFailureMergesTheAdWhenThereIsOne() throws JSONException
    {
        loadMocks();
        final MaxError error = new MaxError( 5, "failed" );
        interstitialListener().onAdDisplayFailed( new MaxAd( "u", "p" ), error );
        rewardedListener().onAdDisplayFailed( new MaxAd( "u", "p" ), error );
        interstitialListener().onAdDisplayFailed( null, error );
        rewardedListener().onAdDisplayFailed( null, error );
        final List<JSONObject> events = events();
        assertEquals( 4, events.size() );
        for ( int i = 0; i < 4; i++ )
        {
            final JSONObject event = events.get( i );
            assertEquals( i % 2 == 0 ? "OnInterstitialAdFailedToDisplayEvent" : "OnRewardedAdFailedToDisplayEvent", event.getString( "name" ) );
            assertEquals( 5, event.getInt( "errorCode" ) );
            assertEquals( "failed", event.getString( "errorMessage" ) );
            // With an ad, the event has name, errorCode, errorMessage, adUnitId and placement, 5
            // keys. Without an ad, only the first three are present.
            assertEquals( i < 2 ? 5 : 3, event.length() );
        }
        assertEquals( "p", events.get( 0 ).getString( "placement" ) );
        assertEquals( "u", events.get( 1 ).getString( "adUnitId" ) );
    }

    /**
     * Expects a null reward to give an empty label and an amount of 0 rather than fail.
     */
    @Test
    public void nullRewardGivesEmptyLabelAndZero() throws JSONException
    {
        loadMocks();
        rewardedListener().onUserRewarded( new MaxAd( "u", null ), null );
        assertEquals( "OnRewardedAdReceivedRewardEvent", lastEvent().getString( "name" ) );
        assertEquals( "", lastEvent().getString( "rewardLabel" ) );
        assertEquals( 0, lastEvent().getInt( "rewardAmount" ) );
    }

    /**
     * A click on either ad is expected to reach the engine as its own clicked event, named for
     * that ad type.
     */
    @Test
    public void clickGivesTheClickedEvent() throws JSONException
    {
        loadMocks();
        interstitialListener().onAdClicked( new MaxAd( "u", "p" ) );
        rewardedListener().onAdClicked( new MaxAd( "u", "p" ) );
        assertEquals( Arrays.asList( "OnInterstitialClickedEvent", "OnRewardedAdClickedEvent" ), names() );
        assertEquals( "u", lastEvent().getString( "adUnitId" ) );
    }
}
