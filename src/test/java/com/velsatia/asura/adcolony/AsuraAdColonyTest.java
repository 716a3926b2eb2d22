/*
 * Checks the AdColony wrapper. Pausing before initialisation leaves the SDK unpaused, and
 * initialise passes the app ID and zone list on. A configured zone with a reward reads ready while
 * an unknown one does not, and once initialised, pause and resume follow the activity.
 */
package com.velsatia.asura.adcolony;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.jirbo.adcolony.AdColony;
import com.velsatia.asura.AsuraTestCase;

import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

public class AsuraAdColonyTest extends AsuraTestCase
{
    @Test
    public void configuredZonesPlayAtOnceAndReportTheirRewardAndPauseFollowsTheActivity()
    {
        // The static flag and listener list are reset so the pause below runs with the wrapper
        // uninitialised, whatever an earlier test left.
        AsuraAdColony.s_bIsInitialised = false;
        AdColony.s_xRewardListeners.clear();
        m_xController.pause();
        assertFalse(AdColony.s_bPaused);
        m_xController.resume();

        AsuraAdColony.initialise("app-1", new String[] {"zoneA", "zoneB"});
        idle();
        assertEquals("app-1", AdColony.s_szAppID);
        assertEquals(List.of("zoneA", "zoneB"), AdColony.s_xZones);
        AdColony.s_xRewards.put("zoneA", new Object[] {"gems", 5});
        assertTrue(AsuraAdColony.isAdReady("zoneA"));
        assertFalse(AsuraAdColony.isAdReady("zoneC"));

        ShadowLog.clear();
        AsuraAdColony.displayAd("zoneA");
        idle();
        // zoneC was never configured and has no reward, yet it still ends with onVideoFinished,
        // only without a currency line before it.
        AsuraAdColony.displayAd("zoneC");
        assertEquals(List.of("AsuraAdColony.onCurrencyAwarded gems 5", "AsuraAdColony.onVideoFinished zoneA", "AsuraAdColony.onVideoFinished zoneC"), engine());

        m_xController.pause();
        assertTrue(AdColony.s_bPaused);
        m_xController.resume();
        assertFalse(AdColony.s_bPaused);
    }
}
