/*
 * Checks the Fuse wrapper's cached game configuration, ad screen, more-games and notification
 * screens, events and session state, using static fields on the SDK class. @Before clears those
 * fields and deletes fuseconfig.dat, so each test starts with no saved configuration.
 */
package com.velsatia.asura.fusepowered;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.fusepowered.fuseactivities.FuseApiMoregamesBrowser;
import com.fusepowered.fuseapi.FuseAPI;
import com.velsatia.asura.Asura;
import com.velsatia.asura.AsuraTestCase;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

public class AsuraFuseAPITest extends AsuraTestCase
{
    @Before
    public void reset()
    {
        FuseAPI.s_xServerConfiguration = null;
        FuseAPI.s_bAdAvailable = false;
        FuseAPI.s_xEvents.clear();
        Asura.getAppContext().deleteFile("fuseconfig.dat");
    }

    @Test
    public void sessionRegistersTheCachedConfigurationAtOnceThenTheServersWhichIsSaved()
    {
        // With no file loading fails; saving then writes difficulty=hard to the file startSession
        // reads.
        assertFalse(AsuraFuseAPI.loadGameConfiguration());
        assertTrue(AsuraFuseAPI.saveGameConfiguration(new HashMap<String, String>(Map.of("difficulty", "hard"))));
        FuseAPI.s_xServerConfiguration = new HashMap<String, String>(Map.of("difficulty", "easy"));

        ShadowLog.clear();
        // startSession clears the engine's parameters and registers the cached hard at once,
        // before any server answer; isConnected stays false until idle() runs the queued work.
        AsuraFuseAPI.startSession("game-1");
        assertEquals(List.of("AsuraFuseAPI.clearGameConfigurationParameters", "AsuraFuseAPI.registerGameConfigurationParameter difficulty hard"), engine());
        assertFalse(AsuraFuseAPI.isConnected());
        idle();
        assertTrue(AsuraFuseAPI.isConnected());
        // After idle() the server's easy is the engine line at index 3, following the cached one.
        assertEquals("AsuraFuseAPI.registerGameConfigurationParameter difficulty easy", engine().get(3));
        // The boolean answers whether the key exists: difficulty does, lives doesn't.
        assertTrue(AsuraFuseAPI.getGameConfigurationValue("difficulty", ""));
        assertFalse(AsuraFuseAPI.getGameConfigurationValue("lives", ""));

        ShadowLog.clear();
        // The server's configuration was saved over the cached one, so loading now registers easy
        // at index 1, after the clear.
        assertTrue(AsuraFuseAPI.loadGameConfiguration());
        assertEquals("AsuraFuseAPI.registerGameConfigurationParameter difficulty easy", engine().get(1));
    }

    @Test
    public void adsShowUntilClickedOrClosedAndSessionCallsReachTheService()
    {
        AsuraFuseAPI.startSession("game-1");
        idle();
        FuseAPI.s_bAdAvailable = true;
        assertTrue(AsuraFuseAPI.isAdAvailable());
        FuseAPI.s_bAdAvailable = false;
        assertFalse(AsuraFuseAPI.isAdAvailable());

        // beginShowingAd starts the ad browser activity and sets the showing flag, which a click
        // through the ad callback clears.
        AsuraFuseAPI.beginShowingAd();
        assertTrue(AsuraFuseAPI.isShowingAd());
        assertEquals(AsuraFuseApiAdBrowser.class.getName(), shadowOf(m_xActivity).getNextStartedActivity().getComponent().getClassName());
        FuseAPI.fuseAdCallback.adClicked();
        assertFalse(AsuraFuseAPI.isShowingAd());
        AsuraFuseAPI.beginShowingAd();
        // The browser is built from the intent it was started with so its back press can be
        // checked: it clears the flag and finishes.
        AsuraFuseApiAdBrowser xBrowser = Robolectric.buildActivity(AsuraFuseApiAdBrowser.class, shadowOf(m_xActivity).getNextStartedActivity()).setup().get();
        xBrowser.onBackPressed();
        assertFalse(AsuraFuseAPI.isShowingAd());
        assertTrue(xBrowser.isFinishing());

        AsuraFuseAPI.displayMoreGames();
        assertEquals(FuseApiMoregamesBrowser.class.getName(), shadowOf(m_xActivity).getNextStartedActivity().getComponent().getClassName());
        // A queued notification appears in an alert dialog once idle() runs.
        FuseAPI.s_xNotifications.add("Daily bonus!");
        AsuraFuseAPI.displayNotifications();
        idle();
        assertEquals("Daily bonus!", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

        AsuraFuseAPI.registerEvent("level");
        // Values are read in pairs; the unpaired odd is dropped, giving {level=3, time=40}.
        AsuraFuseAPI.registerEventWithParams("won", new String[] {"level", "3", "time", "40", "odd"});
        assertEquals(List.of("level", "won {level=3, time=40}"), FuseAPI.s_xEvents);
        // Turning sharing off sets the SDK's opt-out to 1.
        AsuraFuseAPI.setSharingOfPersonalInfoEnabled(false);
        assertEquals(1, FuseAPI.s_iOptOut);
        AsuraFuseAPI.suspendSession();
        assertEquals("suspended", FuseAPI.s_szState);
        AsuraFuseAPI.resumeSession();
        assertEquals("resumed", FuseAPI.s_szState);
        AsuraFuseAPI.endSession();
        assertEquals("ended", FuseAPI.s_szState);
    }
}
