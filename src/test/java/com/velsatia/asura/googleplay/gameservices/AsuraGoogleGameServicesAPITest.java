/*
 * Checks the Google Play Games wrapper against stub GoogleApiClient and Games classes whose static
 * fields decide the outcomes: the connection error, the load status, stored achievements and
 * scores, friends and invitable players. Before each test the wrapper's static helper is cleared
 * by reflection, its initialising flag is set, the stub state is reset, and the wrapper is
 * initialised on the main looper. Sign-in runs through the host activity's lifecycle and results,
 * with screens requested under code 9001. The wrapper reports to the engine in text lines, which
 * the tests read back through engine(). Work that runs in the background is awaited with waitFor,
 * and posted work is run with idle.
 */
package com.velsatia.asura.googleplay.gameservices;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.GamesStatusCodes;
import com.google.android.gms.games.Player;
import com.google.android.gms.games.achievement.Achievement;
import com.google.android.gms.games.achievement.Achievements;
import com.google.android.gms.games.leaderboard.Leaderboards;
import com.velsatia.asura.AsuraSharedPreferences;
import com.velsatia.asura.AsuraTestCase;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

public class AsuraGoogleGameServicesAPITest extends AsuraTestCase
{
    @Before
    public void services()
    {
        // Clears the helper so that initialise builds a new one and no state carries over from the
        // previous test.
        ReflectionHelpers.setStaticField(AsuraGoogleGameServicesAPI.class, "s_xGameHelper", null);
        // Set by hand because the first test expects a restart to end initialisation.
        ReflectionHelpers.setStaticField(AsuraGoogleGameServicesAPI.class, "s_bIsInitialising", true);
        GoogleApiClient.s_iConnectionError = ConnectionResult.SUCCESS;
        Games.s_iLoadStatus = GamesStatusCodes.STATUS_OK;
        Games.Achievements.m_xAchievements.clear();
        Games.Leaderboards.m_xScores.clear();
        Games.s_xFriends.clear();
        Games.s_xInvitablePlayers.clear();
        AsuraGoogleGameServicesAPI.initialise();
        // Runs the main-looper work that initialise posted before each test begins.
        idle();
    }

    @After
    public void reset()
    {
        // The friends test sets this property; it is cleared here so that other tests run without
        // a default leaderboard.
        System.clearProperty("asura.googleplay.defaultLeaderboard");
        ReflectionHelpers.setStaticField(AsuraGoogleGameServicesAPI.class, "s_xGameHelper", null);
    }

    private void restart()
    {
        // Stops and restarts the host activity so that the wrapper's start-up sign-in path runs
        // again.
        m_xController.pause().stop().restart().resume();
        idle();
    }

    private static void signIn()
    {
        // Fails the test at once unless the stub connection leaves the wrapper signed in.
        AsuraGoogleGameServicesAPI.signIn(true);
        idle();
        assertTrue(AsuraGoogleGameServicesAPI.isSignedIn());
    }

    private ShadowActivity.IntentForResult nextScreen()
    {
        // Runs posted work first, because a screen may only be requested once the looper has run;
        // the result is null if nothing was started.
        idle();
        return shadowOf(m_xActivity).getNextStartedActivityForResult();
    }

    @Test
    public void onStartItSignsInByItselfOnlyAfterASuccessfulSignInAndStoresTheOutcome()
    {
        ShadowLog.clear();
        // With no stored sign-in, a restart reports a connection failure to the engine instead of
        // signing in.
        restart();
        assertFalse(AsuraGoogleGameServicesAPI.isSignedIn());
        assertTrue(engine().contains("AsuraGoogleGameServicesAPI.onConnectionFail"));
        assertFalse(AsuraGoogleGameServicesAPI.isInitialising());

        // Stores the record of an earlier successful sign-in, which lets the next start sign in by
        // itself.
        AsuraSharedPreferences.setBooleanValue("GooglePlusSignWasUserSignedIn", true);
        ShadowLog.clear();
        restart();
        assertTrue(AsuraGoogleGameServicesAPI.isSignedIn());
        // The success report must be the last engine call made during the restart.
        assertEquals("AsuraGoogleGameServicesAPI.onConnectionSuccess", engine().get(engine().size() - 1));

        GoogleApiClient.s_iConnectionError = ConnectionResult.NETWORK_ERROR;
        restart();
        assertFalse(AsuraGoogleGameServicesAPI.isSignedIn());
        // A failed connection at start-up switches automatic sign-in off.
        assertFalse(AsuraGoogleGameServicesAPI.isAutomaticSignInEnabled());
    }

    @Test
    public void promptsSignInThroughTheSignInScreenAndOutThroughTheEngine()
    {
        assertTrue(AsuraGoogleGameServicesAPI.shouldShowSignInPrompt());
        // While signed out, the sign-out prompt shows no dialog.
        AsuraGoogleGameServicesAPI.displaySignOutPrompt("Sign out?", "Yes", "No");
        idle();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        // The stub now requires a resolution, so confirming the prompt leads to the sign-in
        // screen.
        GoogleApiClient.s_iConnectionError = ConnectionResult.SIGN_IN_REQUIRED;
        AsuraGoogleGameServicesAPI.displaySignInPrompt("Sign in?", "Yes", "No");
        idle();
        // Once the prompt has been shown, it should not be shown again.
        assertFalse(AsuraGoogleGameServicesAPI.shouldShowSignInPrompt());
        AlertDialog xPrompt = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Sign in?", shadowOf(xPrompt).getMessage().toString());
        xPrompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        ShadowActivity.IntentForResult xSignInScreen = nextScreen();
        assertEquals(ConnectionResult.ACTION_SIGN_IN, xSignInScreen.intent.getAction());
        assertEquals(9001, xSignInScreen.requestCode);

        // The user signs in; the result comes back through the activity and the engine.
        GoogleApiClient.s_iConnectionError = ConnectionResult.SUCCESS;
        ShadowLog.clear();
        // Delivers the sign-in screen's result through the host activity, which connects again,
        // now with success.
        shadowOf(m_xActivity).callOnActivityResult(9001, Activity.RESULT_OK, null);
        idle();
        assertTrue(AsuraGoogleGameServicesAPI.isSignedIn());
        assertTrue(engine().contains("AsuraGoogleGameServicesAPI.onConnectionSuccess"));
        AsuraGoogleGameServicesAPI.displaySignInPrompt("Sign in?", "Yes", "No");
        idle();
        // When already signed in, the sign-in prompt shows no new dialog; the latest dialog is
        // still the first prompt.
        assertTrue(ShadowAlertDialog.getLatestAlertDialog() == xPrompt);

        AsuraGoogleGameServicesAPI.displaySignOutPrompt("Sign out?", "Yes", "No");
        idle();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // Confirming sign-out only asks the engine through requestSignOut; the actual disconnect
        // comes from the signOut call below.
        assertTrue(engine().contains("AsuraGoogleGameServicesAPI.requestSignOut"));
        AsuraGoogleGameServicesAPI.signOut();
        idle();
        assertFalse(AsuraGoogleGameServicesAPI.isSignedIn());
        // Signing out on purpose also turns off automatic sign-in.
        assertFalse(AsuraGoogleGameServicesAPI.isAutomaticSignInEnabled());
        assertTrue(engine().contains("AsuraGoogleGameServicesAPI.onDisconnected"));
    }

    private static Achievement achievement(String szID, int iType)
    {
        // Registers the stub achievement by id so that the wrapper's calls can find and change it.
        Achievement xAchievement = new Achievement(szID, iType, 10);
        Games.Achievements.m_xAchievements.put(szID, xAchievement);
        return xAchievement;
    }

    @Test
    public void achievementsUnlockIncrementAndUnlockInBatchesOnlyWhenSignedIn() throws InterruptedException
    {
        Achievement xSword = achievement("sword", Achievement.TYPE_STANDARD);
        Achievement xShield = achievement("shield", Achievement.TYPE_STANDARD);
        Achievement xSteps = achievement("steps", Achievement.TYPE_INCREMENTAL);
        Achievement xHelmet = achievement("helmet", Achievement.TYPE_STANDARD);
        // Before sign-in, unlocking changes nothing and the achievements screen is not opened.
        AsuraGoogleGameServicesAPI.unlockAchievement("sword");
        AsuraGoogleGameServicesAPI.displayAchievements();
        assertNull(nextScreen());
        assertEquals(Achievement.STATE_REVEALED, xSword.getState());

        signIn();
        AsuraGoogleGameServicesAPI.unlockAchievement("sword");
        // The steps are added to the incremental achievement; 4 steps give a current count of 4.
        AsuraGoogleGameServicesAPI.incrementAchievement("steps", 4);
        assertEquals(Achievement.STATE_UNLOCKED, xSword.getState());
        assertEquals(4, xSteps.getCurrentSteps());
        AsuraGoogleGameServicesAPI.displayAchievements();
        ShadowActivity.IntentForResult xScreen = nextScreen();
        assertEquals(Achievements.ACTION_VIEW, xScreen.intent.getAction());
        assertEquals(9001, xScreen.requestCode);

        // An empty list starts no batch task.
        AsuraGoogleGameServicesAPI.unlockAchievements(new String[0]);
        assertNull(AsuraGoogleGameServicesAPI.s_xUnlockAchievementsTask);
        AsuraGoogleGameServicesAPI.unlockAchievements(new String[] {"shield", "steps", "sword"});
        // The task field stays set while the batch runs and returns to null when it ends.
        assertTrue(waitFor(() -> AsuraGoogleGameServicesAPI.s_xUnlockAchievementsTask == null));
        assertEquals(Achievement.STATE_UNLOCKED, xShield.getState());
        // The batch unlocks standard achievements only; the incremental one stays revealed.
        assertEquals(Achievement.STATE_REVEALED, xSteps.getState());

        // One batch at a time.
        AsuraGoogleGameServicesAPI.s_xUnlockAchievementsTask = new AsyncTask<String, Void, Boolean>()
        {
            @Override
            protected Boolean doInBackground(String... axNames)
            {
                return true;
            }
        };
        // Ignored because a batch is in progress, so the helmet stays revealed.
        AsuraGoogleGameServicesAPI.unlockAchievements(new String[] {"helmet"});
        // Reset at once so that no later code sees a batch that will never end.
        AsuraGoogleGameServicesAPI.s_xUnlockAchievementsTask = null;
        assertEquals(Achievement.STATE_REVEALED, xHelmet.getState());
    }

    @Test
    public void leaderboardsTakeScoresShowAndLoadInPagesUntilTheCountOrTheEnd() throws InterruptedException
    {
        // Refused while signed out.
        assertFalse(AsuraGoogleGameServicesAPI.fetchLeaderboardData(8, "board", false, 10));
        signIn();
        // Score 500 with tag 42; the tag is stored as the text "42".
        AsuraGoogleGameServicesAPI.uploadScore("board", 500, 42);
        assertEquals("42", Games.Leaderboards.m_xScores.get("board").get(0).getScoreTag());
        // Thirty more players with scores 1000 down to 971, all above the local 500.
        for (int i = 0; i < 30; i++)
        {
            Games.Leaderboards.submitScore(new Player("p" + i, "Player " + i), "board", 1000 - i, "");
        }
        AsuraGoogleGameServicesAPI.displayLeaderboard("board");
        assertEquals(Leaderboards.ACTION_VIEW, nextScreen().intent.getAction());
        AsuraGoogleGameServicesAPI.displayLeaderboards();
        assertEquals(Leaderboards.ACTION_VIEW_ALL, nextScreen().intent.getAction());

        ShadowLog.clear();
        assertTrue(AsuraGoogleGameServicesAPI.fetchLeaderboardData(7, "board", false, 40));
        // A second request for the same id is refused while the first is still loading.
        assertFalse(AsuraGoogleGameServicesAPI.fetchLeaderboardData(7, "board", false, 40));
        assertTrue(waitFor(() -> engine().stream().anyMatch(s -> s.startsWith("AsuraGoogleGameServicesAPI.onScoresLoaded 7 "))));
        String[] aszLoaded = engine().stream().filter(s -> s.startsWith("AsuraGoogleGameServicesAPI.onScoresLoaded")).findFirst().get().split(" ");
        // Fields split on spaces: 0 is the event, 1 is the request id, 2 the ranks and 3 the
        // scores. Asking for 40 returns all 31 entries, because the leaderboard ends first.
        assertEquals(31, aszLoaded[2].split(",").length);
        // Scores arrive highest first, with the local player's 500 last.
        assertTrue(aszLoaded[3].startsWith("1000,999,"));
        assertTrue(aszLoaded[3].endsWith(",971,500"));

        ShadowLog.clear();
        assertTrue(AsuraGoogleGameServicesAPI.fetchLeaderboardData(7, "board", false, 3));
        // A count of 3 stops after three entries: the ranks, scores and names, then three empty
        // tags shown as two commas.
        assertTrue(waitFor(() -> engine().contains("AsuraGoogleGameServicesAPI.onScoresLoaded 7 1,2,3 1000,999,998 Player 0,Player 1,Player 2 ,,")));

        // A failed load is reported by request id as a download error.
        Games.s_iLoadStatus = GamesStatusCodes.STATUS_NETWORK_ERROR_NO_DATA;
        assertTrue(AsuraGoogleGameServicesAPI.fetchLeaderboardData(9, "board", true, 10));
        assertTrue(waitFor(() -> engine().contains("AsuraGoogleGameServicesAPI.onScoresDownloadError 9")));
    }

    @Test
    public void friendsAreInvitablePlayersInPagesOrFriendsWhoPlayedTheDefaultLeaderboard() throws InterruptedException
    {
        signIn();
        // Thirty invitable players, more than the count of 27 that is requested.
        for (int i = 0; i < 30; i++)
        {
            Games.s_xInvitablePlayers.add(new Player("i" + i, "Invitable " + i));
        }
        ShadowLog.clear();
        assertTrue(AsuraGoogleGameServicesAPI.getFriends(27, true, false));
        assertTrue(waitFor(() -> engine().stream().anyMatch(s -> s.startsWith("AsuraGoogleGameServicesAPI.onFriendsDownloaded"))));
        String szLine = engine().stream().filter(s -> s.startsWith("AsuraGoogleGameServicesAPI.onFriendsDownloaded")).findFirst().get();
        // Only the requested 27 ids come back, although 30 are available.
        assertEquals(27, szLine.split(" ")[1].split(",").length);

        // The default leaderboard used by the friends-who-played query below.
        System.setProperty("asura.googleplay.defaultLeaderboard", "board");
        Player xFriend = new Player("f1", "Friend");
        Games.s_xFriends.add(xFriend);
        Games.Leaderboards.submitScore(xFriend, "board", 900, "");
        // The stranger has a score on the board too, but is not a friend, so the expected list
        // leaves them out.
        Games.Leaderboards.submitScore(new Player("s1", "Stranger"), "board", 950, "");
        AsuraGoogleGameServicesAPI.uploadScore("board", 100, 0);
        ShadowLog.clear();
        assertTrue(AsuraGoogleGameServicesAPI.getFriends(-1, false, true));
        // Only the friend and the local player are listed, the local player with the name You.
        assertTrue(waitFor(() -> engine().contains("AsuraGoogleGameServicesAPI.onFriendsDownloaded f1,local-player Friend,You")));

        Games.s_iLoadStatus = GamesStatusCodes.STATUS_NETWORK_ERROR_NO_DATA;
        assertTrue(AsuraGoogleGameServicesAPI.getFriends(5, true, false));
        // A failed load is reported to the engine as a friends download error.
        assertTrue(waitFor(() -> engine().contains("AsuraGoogleGameServicesAPI.onFriendsDownloadError")));
    }
}
