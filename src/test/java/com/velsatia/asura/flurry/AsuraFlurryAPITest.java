/*
 * Checks the Flurry wrapper. Session start and stop reach the agent, and events arrive with
 * parameters parsed from a semicolon-separated string. On the ad side, a fetch happens only with a
 * network, and a further fetch within ten seconds of the last is held back.
 */
package com.velsatia.asura.flurry;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.flurry.android.FlurryAds;
import com.flurry.android.FlurryAgent;
import com.velsatia.asura.AsuraTestCase;

import java.time.Duration;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSystemClock;

public class AsuraFlurryAPITest extends AsuraTestCase
{
    @Test
    public void sessionsAndEventsWithTheirKeyValuePairsReachTheAgent() throws InterruptedException
    {
        FlurryAgent.s_xEvents.clear();
        AsuraFlurryAPI.startSession("api-key");
        assertEquals("api-key", FlurryAgent.s_szSessionKey);
        AsuraFlurryAPI.logEvent("start");
        // The string alternates key and value; the trailing odd has no value and is dropped, and
        // the true flag marks the event timed.
        AsuraFlurryAPI.logEventWithParams("level", true, "name;forest;score;12;odd");
        // The test waits until both events are logged before comparing them.
        assertTrue(waitFor(() -> FlurryAgent.s_xEvents.size() == 2));
        assertEquals(List.of("start", "level {name=forest, score=12} timed"), FlurryAgent.s_xEvents);
        AsuraFlurryAPI.stopTimedEventWithParams("level", "score;15");
        assertTrue(waitFor(() -> FlurryAgent.s_xEndedEvents.contains("level {score=15}")));
        AsuraFlurryAPI.stopSession();
        assertNull(FlurryAgent.s_szSessionKey);
    }

    @Test
    public void adsAreFetchedOnlyWithANetworkAndNotAgainWithinTenSeconds()
    {
        FlurryAds.s_xFetches.clear();
        AsuraFlurryAPI.initialiseAdSystem();
        // With no network, asking for an ad starts no fetch.
        network(false, false);
        assertFalse(AsuraFlurryAPI.isAdAvailable("space"));
        assertEquals(0, FlurryAds.s_xFetches.size());
        network(true, false);
        // The first call with a network starts a fetch and answers false, and the next answers
        // true without fetching again.
        assertFalse(AsuraFlurryAPI.isAdAvailable("space"));
        assertTrue(AsuraFlurryAPI.isAdAvailable("space"));
        assertEquals(1, FlurryAds.s_xFetches.size());

        ShadowLog.clear();
        AsuraFlurryAPI.displayAd("space");
        idle();
        // The user watches the video and closes the ad, then a render fails ten seconds later.
        FlurryAds.s_xListener.onVideoCompleted("space");
        FlurryAds.s_xListener.onAdClosed("space");
        assertEquals(1, FlurryAds.s_xFetches.size());
        // Closing the ad right after the fetch fetches nothing more; once the clock moves 11
        // seconds past it, the failed render brings the second fetch.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(11));
        FlurryAds.s_xListener.onRenderFailed("space");
        assertEquals(2, FlurryAds.s_xFetches.size());
        // Both closing and a failed render end the ad for the engine, hence two onAdFinished lines
        // after the video line.
        assertEquals(List.of("AsuraFlurryAPI.onVideoCompleted space", "AsuraFlurryAPI.onAdFinished space", "AsuraFlurryAPI.onAdFinished space"), engine());
    }
}
