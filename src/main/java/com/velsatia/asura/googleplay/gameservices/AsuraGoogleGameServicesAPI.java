/*
 * Bridges the game's native code to Google Play Games sign-in, achievements, leaderboards and
 * friends lists. initialise must run first: it creates the leaderboard fetcher map at once and
 * builds the GameHelper later on the UI thread, so every other call checks whether the helper
 * exists yet. Sign-in results arrive through the helper listener, which stores whether the user
 * was signed in; autoConnect reads that stored flag on the next start to decide whether to connect
 * by itself. Results from slow work are passed back to native code through the native callbacks:
 * background AsyncTasks for achievements, and the leaderboard and friends fetchers.
 */
package com.velsatia.asura.googleplay.gameservices;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.GamesStatusCodes;
import com.google.android.gms.games.achievement.Achievement;
import com.google.android.gms.games.achievement.AchievementBuffer;
import com.google.android.gms.games.achievement.Achievements;
import com.velsatia.asura.Asura;
import com.velsatia.asura.AsuraActivityWrapper;
import com.velsatia.asura.AsuraLib;
import com.velsatia.asura.AsuraSharedPreferences;
import com.velsatia.asura.googleplay.gameservices.util.GameHelper;

import java.util.HashMap;
import java.util.concurrent.TimeUnit;

public class AsuraGoogleGameServicesAPI
{
    /**
     * Preference key for whether the sign-in prompt may still be shown; shouldShowSignInPrompt
     * treats a missing value as true.
     */
    private static final String xDISPLAY_SIGN_IN_PROMPT = "GooglePlusSignInHasBeenPromptedBefore";
    /**
     * Preference key recording how the last sign-in attempt ended, which isAutomaticSignInEnabled
     * reads back.
     */
    private static final String xWAS_USER_SIGNED_IN = "GooglePlusSignWasUserSignedIn";


    /**
     * Stays null until the Runnable posted by initialise has run on the UI thread, which is why
     * most methods test it first.
     */
    private static GameHelper s_xGameHelper = null;

    /**
     * Holds the running unlock batch, so that only one can run at a time; onPostExecute sets it
     * back to null.
     */
    static AsyncTask<String, Void, Boolean> s_xUnlockAchievementsTask= null;
    /**
     * Passed as the force-reload argument, so only the first successful achievement load in a
     * process bypasses cached data.
     */
    private static boolean s_bIsFirstAchievementsLoad= true;

    /**
     * Maps a caller's handle to its fetcher so that a busy fetcher can refuse a second request for
     * the same handle; created in initialise.
     */
    private static HashMap<Integer, AsuraGoogleLeaderboardFetcher> s_xLeaderboardFetchers= null;

    /**
     * Starts true so isInitialising reports true until the first listener callback; autoConnect
     * sets it again for each new attempt.
     */
    private static boolean s_bIsInitialising= true;

    /**
     * Gates the messages sent through debugLog.
     */
    private static boolean s_bEnableDebugLog= false;




    /**
     * Receives GameHelper's sign-in outcome; both paths store the result, tell native code, and
     * only then clear the initialising flag.
     */
    private static GameHelper.GameHelperListener s_xGameHelperListener= new GameHelper.GameHelperListener()
    {
        public void onSignInFailed()
        {
            if(s_xGameHelper != null)
            {
                GameHelper.SignInFailureReason xReason= s_xGameHelper.getSignInError();
                debugLog("  Failed to connected to Google Game Services: " + (xReason == null ? "No Error" : xReason.toString()));
            }

            // Storing false turns off automatic sign-in on the next start, because autoConnect
            // reads this value through isAutomaticSignInEnabled.
            AsuraSharedPreferences.setBooleanValue(xWAS_USER_SIGNED_IN, false);

            // Notify the calling application that the signin failed.
            onConnectionFail();

            // Cleared after the native notification, so code in that callback that polls
            // isInitialising still sees true.
            s_bIsInitialising= false;
        }

        public void onSignInSucceeded()
        {
            Asura.OutputToDebugger.info("  Connection to Google Game Services succeeded");

            AsuraSharedPreferences.setBooleanValue(xWAS_USER_SIGNED_IN, true);

            // Notify the calling application that the signin succeeded.
            onConnectionSuccess();

            s_bIsInitialising= false;
        }
    };

    /**
     * Implemented in native code; these are the channels through which results reach the game.
     */
    private static native void onConnectionSuccess();
    private static native void onConnectionFail();
    private static native void onDisconnected();

    private static native void onFriendsDownloaded(String[] asIDs, String[] asNames);
    private static native void onFriendsDownloadError();

    private static native void onScoresLoaded(int iHandle, long[] aiRanks, long[] aiScores, String[] asNames, String[] asTags);
    private static native void onScoresDownloadError(int iHandle);







    /**
     * Starts a connection attempt whose result arrives through s_xGameHelperListener; when the
     * stored flag is false, the helper is told not to connect on start.
     */
    private static void autoConnect()
    {
        if(s_xGameHelper != null)
        {
            Asura.OutputToDebugger.info("Starting Google Services Auto-Sign-in process");

            s_bIsInitialising= true;

            debugLog((isAutomaticSignInEnabled() ? "Enabling" : "Disabling") + " automatic sign-in.");
            // Connects on start only if the previous attempt ended signed in; for example, after a
            // failed sign-in the stored false means no automatic connection.
            s_xGameHelper.setConnectOnStart(isAutomaticSignInEnabled());

            s_xGameHelper.onStart(Asura.getMainActivity());
        }
    }

    private static void debugLog(final String xMessage)
    {
        if(s_bEnableDebugLog) Asura.OutputToDebugger.info(xMessage);
    }


    /**
     * Does nothing unless signed in; the UI is started on the UI thread with getAPIID as the
     * request code, so its result can later be routed through handleActivityResult.
     */
    public static void displayAchievements()
    {
        if(s_xGameHelper != null && s_xGameHelper.isSignedIn())
        {
            Asura.getMainActivity().runOnUiThread(new Runnable()
            {
                public void run()
                {
                    Intent xIntent= Games.Achievements.getAchievementsIntent(s_xGameHelper.getApiClient());
                    Asura.getMainActivity().startActivityForResult(xIntent, getAPIID());
                }
            });
        }
    }


    /**
     * Opens one leaderboard's UI by ID, under the same signed-in check and request code as
     * displayAchievements.
     */
    public static void displayLeaderboard(final String xLeaderboardID)
    {
        if(s_xGameHelper != null && s_xGameHelper.isSignedIn())
        {
            Asura.getMainActivity().runOnUiThread(new Runnable()
            {
                public void run()
                {
                    Intent xIntent= Games.Leaderboards.getLeaderboardIntent(s_xGameHelper.getApiClient(), xLeaderboardID);
                    Asura.getMainActivity().startActivityForResult(xIntent, getAPIID());
                }
            });
        }
    }


    /**
     * Opens the list of all leaderboards, under the same signed-in check and request code as
     * displayAchievements.
     */
    public static void displayLeaderboards()
    {
        if(s_xGameHelper != null && s_xGameHelper.isSignedIn())
        {
            Asura.getMainActivity().runOnUiThread(new Runnable()
            {
                public void run()
                {
                    Intent xIntent= Games.Leaderboards.getAllLeaderboardsIntent(s_xGameHelper.getApiClient());
                    Asura.getMainActivity().startActivityForResult(xIntent, getAPIID());
                }
            });
        }
    }


    /**
     * Shown only when not signed in; only the Yes button acts, by starting a manual sign-in.
     */
    public static void displaySignInPrompt(final String xMessage, final String xButtonYes, final String xButtonNo)
    {
        if(s_xGameHelper != null && !s_xGameHelper.isSignedIn())
        {
            debugLog("  Prompting to sign in");

            // The flag is cleared before the dialog appears, so shouldShowSignInPrompt returns
            // false from now on whatever the user answers, even on cancel.
            AsuraSharedPreferences.setBooleanValue(xDISPLAY_SIGN_IN_PROMPT, false);

            // Display the 'would you like to sign in' prompt to the user.
            Asura.getMainActivity().runOnUiThread(new Runnable()
            {
                public void run()
                {
                    // Nothing happens when the dialogue is cancelled.
                    DialogInterface.OnCancelListener xOnCancelHandler= new DialogInterface.OnCancelListener()
                    {
                        public void onCancel(DialogInterface dialog)
                        {
                            // Do nothing.
                        }
                    };

                    // Starts a manual sign in to Google Play services.
                    DialogInterface.OnClickListener xOnClickYesHandler= new DialogInterface.OnClickListener()
                    {
                        public void onClick(DialogInterface dialog, int i)
                        {
                            // A manual sign-in goes through beginUserInitiatedSignIn rather than
                            // the automatic path.
                            signIn(true);
                        }
                    };

                    // Do nothing when 'no' is clicked on the 'Would you like to sign in' message dialogue.
                    DialogInterface.OnClickListener xOnClickNoHandler= new DialogInterface.OnClickListener()
                    {
                        public void onClick(DialogInterface dialog, int i)
                        {
                            // Do nothing.
                        }
                    };

                    // Display the 'would you like to sign in' prompt to the user.
                    Asura.displayAlertDialog(Asura.getMainActivity(), "", xMessage, xOnCancelHandler, xButtonYes, xOnClickYesHandler, xButtonNo, xOnClickNoHandler);
                }
            });
        }
    }


    /**
     * Shown only when signed in; Yes hands the decision to native code instead of calling signOut
     * directly.
     */
    public static void displaySignOutPrompt(final String xMessage, final String xButtonYes, final String xButtonNo)
    {
        if(s_xGameHelper != null && s_xGameHelper.isSignedIn())
        {
            debugLog("  Prompting to sign out");

            // Ask the user before requesting a sign out...
            Asura.getMainActivity().runOnUiThread(new Runnable()
            {
                public void run()
                {
                    // Nothing happens when the dialogue is cancelled.
                    DialogInterface.OnCancelListener xOnCancelHandler= new DialogInterface.OnCancelListener()
                    {
                        public void onCancel(DialogInterface dialog)
                        {
                            // Do nothing.
                        }
                    };

                    // Requests a sign out from Google Play services.
                    DialogInterface.OnClickListener xOnClickYesHandler= new DialogInterface.OnClickListener()
                    {
                        public void onClick(DialogInterface dialog, int i)
                        {
                            requestSignOut();
                        }
                    };

                    // Do nothing when 'no' is clicked on the 'Would you like to sign out' message dialogue.
                    DialogInterface.OnClickListener xOnClickNoHandler= new DialogInterface.OnClickListener()
                    {
                        public void onClick(DialogInterface dialog, int i)
                        {
                            // Do nothing.
                        }
                    };

                    // Display the 'would you like to sign out' prompt to the user.
                    Asura.displayAlertDialog(Asura.getMainActivity(), "", xMessage, xOnCancelHandler, xButtonYes, xOnClickYesHandler, xButtonNo, xOnClickNoHandler);
                }
            });
        }
    }


    /**
     * Implemented in native code, which is left to decide how sign-out proceeds.
     */
    private native static void requestSignOut();


    /**
     * Returns false when the handle's fetcher is already busy or the user is not signed in;
     * otherwise the scores or an error arrive later through the native callbacks.
     */
    public static boolean fetchLeaderboardData(int iHandle, String xID, boolean bFriendsOnly, int iCount)
    {
        // Reuses the fetcher already stored for this handle, so xID and bFriendsOnly only take
        // effect on the first call with that handle.
        AsuraGoogleLeaderboardFetcher xFetcher= getLeaderboardFetcher(iHandle, xID, bFriendsOnly);
        return xFetcher.fetchLeaderboards(iCount, new AsuraOnAllScoresLoadedListener()
        {
            @Override
            public void onAllScoresLoaded(int iHandle, AsuraGoogleLeaderboardScores xScores)
            {
                debugLog("fetchLeaderboardData.onAllScoresLoaded (" + xScores.getSize() + " scores)");
                // The score holder's parallel arrays go to native code in one call, with the same
                // index giving rank, score, name and tag.
                onScoresLoaded(iHandle, xScores.getRanks(), xScores.getScores(), xScores.getNames(), xScores.getTags());
            }

            @Override
            public void onError(int iHandle)
            {
                onScoresDownloadError(iHandle);
            }
        });
    }


    public static native String getDefaultLeaderboard();

    

    /**
     * Creates a fresh fetcher on every call, so there is no per-handle busy check here as there is
     * for leaderboards.
     */
    public static boolean getFriends(int iMaxFriendsToFetch, boolean bIncludeInvitable, boolean bForceRefresh)
    {
        AsuraGoogleFriendsFetcher xFetcher= new AsuraGoogleFriendsFetcher();
        // The invitable flag is passed inverted: true here becomes false as the fetcher's second
        // argument.
        return xFetcher.fetchFriends(iMaxFriendsToFetch, !bIncludeInvitable, bForceRefresh, new AsuraOnAllFriendsLoadedListener()
        {
            @Override
            public void onError()
            {
                onFriendsDownloadError();
            }
            @Override
            public void onFriendsLoaded(AsuraGoogleFriends xFriends)
            {
                onFriendsDownloaded(xFriends.getIDs(), xFriends.getNames());
            }
        });
    }


    /**
     * One request code shared by startActivityForResult, retrieveIntentForAPI and the helper's
     * onActivityResult; changing it in one place alone would break result routing.
     */
    public static int getAPIID()
    {
        return 9001;
    }


    public static GoogleApiClient getApiClient()
    {
        // Null before initialise's UI-thread Runnable has built the helper.
        return s_xGameHelper == null ? null : s_xGameHelper.getApiClient();
    }




    /**
     * initialise must have run first, because the map is created there; the handle alone decides
     * which fetcher is returned.
     */
    private static AsuraGoogleLeaderboardFetcher getLeaderboardFetcher(int iHandle, String xID, boolean bFriendsOnly)
    {
        AsuraGoogleLeaderboardFetcher xFetcher= null;

        if(s_xLeaderboardFetchers.containsKey(iHandle))
        {
            xFetcher= s_xLeaderboardFetchers.get(iHandle);
        }
        else
        {
            xFetcher= new AsuraGoogleLeaderboardFetcher(iHandle, xID, bFriendsOnly);
            s_xLeaderboardFetchers.put(iHandle, xFetcher);
        }

        return xFetcher;
    }




    /**
     * Fetches the intent the activity wrapper stored under this API's request code and gives it to
     * the helper; the fetch happens even when there is no helper.
     */
    public static void handleActivityResult(int iResponseCode)
    {
        Intent xData= AsuraActivityWrapper.retrieveIntentForAPI(AsuraGoogleGameServicesAPI.getAPIID());
        if(s_xGameHelper != null)
        {
            s_xGameHelper.onActivityResult(AsuraGoogleGameServicesAPI.getAPIID(), iResponseCode, xData);
        }
    }


    /**
     * Ignored when not signed in; the amount is passed to the service unchanged.
     */
    public static void incrementAchievement(String xName, int iAmount)
    {
        if(s_xGameHelper != null && s_xGameHelper.isSignedIn())
        {
            Games.Achievements.increment(s_xGameHelper.getApiClient(), xName, iAmount);
        }
    }


    /**
     * The map is created at once on the calling thread, but the helper only exists once the posted
     * Runnable runs, so calls made straight after this may still find it null.
     */
    public static void initialise()
    {
        Asura.OutputToDebugger.info("Initialising Asura Google Game Services API");

        // Create the list of leaderboard fetchers.
        s_xLeaderboardFetchers= new HashMap<Integer, AsuraGoogleLeaderboardFetcher>();

        // Move the authentication process over to the UI thread.
        Asura.getMainActivity().runOnUiThread(new Runnable()
        {
            public void run()
            {
                // Setup initial data needed for the Google Play Game Services listener.
                s_xGameHelper= new GameHelper(Asura.getMainActivity(), 1);
                // The listener must be attached here, before any connection attempt, or sign-in
                // results would not reach native code.
                s_xGameHelper.setup(s_xGameHelperListener);

                // Only let the helper output its debug log when debug output is enabled.
                s_xGameHelper.enableDebugLog(AsuraLib.isDebugOutputEnabled());
            }
        });
    }


    /**
     * Returns if automatic sign-in is allowed or not.
     *
     * @return True if we are to automatically try to sign in; otherwise, false.
     */
    public static boolean isAutomaticSignInEnabled()
    {
        // Defaults to false, so on a fresh install with nothing stored the game does not connect
        // until a manual sign-in succeeds.
        return AsuraSharedPreferences.getBooleanValue(xWAS_USER_SIGNED_IN, false);
    }


    /**
     * Returns whether or not the Google API is being initialised.
     *
     * @return TRUE if initialising; otherwise, false.
     */
    public static boolean isInitialising()
    {
        return s_bIsInitialising;
    }


    /**
     * Reports false while the helper does not exist yet.
     */
    public static boolean isSignedIn()
    {
        return (s_xGameHelper != null) ? s_xGameHelper.isSignedIn() : false;
    }


    /**
     * Forwarded from the activity's start; this is where an automatic connection attempt begins.
     */
    public static void onStart()
    {
        autoConnect();
    }


    /**
     * Forwarded from the activity's stop so the helper can drop its connection; the stored sign-in
     * flag is left unchanged.
     */
    public static void onStop()
    {
        if(s_xGameHelper != null)
        {
            Asura.OutputToDebugger.info("Starting Google Services Auto-Sign-out process");
            s_xGameHelper.onStop();
        }
    }


    static void resetAchievements()
    {
    }


    /**
     * Returns true until displaySignInPrompt has run once and stored false.
     */
    public static boolean shouldShowSignInPrompt()
    {
        boolean bShouldShow= AsuraSharedPreferences.getBooleanValue(xDISPLAY_SIGN_IN_PROMPT, true);
        Asura.OutputToDebugger.info((bShouldShow ? "  " : "  Not ") + "scheduling sign-in prompt.");
        return bShouldShow;
    }


    /**
     * Signs in to the Google Play Game Services.
     *
     * @param bIsManualSignIn True is this is a manual sign in (from e.g. clicking a Sign In button);
     *                        otherwise the automatic connection process is started.
     */
    public static void signIn(final boolean bIsManualSignIn)
    {
        // The log line shows which path will run and, for the automatic path, whether the stored
        // flag allows connecting.
        debugLog("Starting Sign-in (" + (bIsManualSignIn ? "Manual Sign-in" : (isAutomaticSignInEnabled() ? "Automatic Sign-in Allowed" : "Automatic Sign-in Disabled")) + ")");

        // Then, move over to the UI thread...
        Asura.getMainActivity().runOnUiThread(new Runnable()
        {
            public void run()
            {
                // Start the sign in process...
                if(bIsManualSignIn)
                {
                    debugLog("Starting Google Services Manual Sign-in process");
                    // This path does not test for a null helper, so initialise's Runnable must
                    // already have run.
                    s_xGameHelper.beginUserInitiatedSignIn();
                }
                else
                {
                    debugLog("www.mirror.example");
                    // The automatic path reuses autoConnect, which reads the stored flag again.
                    autoConnect();
                }
            }
        });
    }


    /**
     * The stored flag is set to false after the helper signs out, so the next start will not
     * connect by itself; native code is told afterwards.
     */
    public static void signOut()
    {
        if(s_xGameHelper != null)
        {
            // Move over to the UI thread...
            Asura.getMainActivity().runOnUiThread(new Runnable()
            {
                public void run()
                {
                    Asura.OutputToDebugger.info("Starting Google Services Sign-out process");
                    s_xGameHelper.signOut();

                    AsuraSharedPreferences.setBooleanValue(xWAS_USER_SIGNED_IN, false);

                    // Notify the calling application that the signout succeeded.
                    onDisconnected();
                }
            });
        }
    }


    public static void unlockAchievement(String xName)
    {
        if(s_xGameHelper != null && s_xGameHelper.isSignedIn())
        {
            Games.Achievements.unlock(s_xGameHelper.getApiClient(), xName);
        }
    }


    /**
     * Unlocks several achievements in one background pass, using the server's list to skip any
     * that are already unlocked.
     */
    public static void unlockAchievements(String[] axNames)
    {
        debugLog("Unlocking " + axNames.length + " achievements");

        // A call made while a batch is still running, or with an empty array, does nothing; those
        // names are not queued.
        if(axNames.length > 0 && s_xUnlockAchievementsTask == null)
        {
            if(s_xGameHelper != null && s_xGameHelper.isSignedIn())
            {
                // The work runs off the UI thread because await blocks for up to 60 seconds.
                s_xUnlockAchievementsTask= new AsyncTask<String, Void, Boolean>()
                {
                    @Override
                    protected Boolean doInBackground(String... axAchievementsToUnlock)
                    {
                        debugLog("  Loading list of achievements from g+");

                        boolean bSuccess= false;
                        // Retrieve a list of all achievements from the server...
                        Achievements.LoadAchievementsResult xResult= Games.Achievements.load(s_xGameHelper.getApiClient(), s_bIsFirstAchievementsLoad).await(60, TimeUnit.SECONDS);

                        // A timeout or any failure shows up as a status other than STATUS_OK, and
                        // in that case nothing is unlocked.
                        int iStatusCode= xResult.getStatus().getStatusCode();
                        if(iStatusCode != GamesStatusCodes.STATUS_OK)
                        {
                            Asura.OutputToDebugger.warn("Failed to get achievements: " + GamesStatusCodes.getStatusString(iStatusCode));
                            xResult.release();
                        }
                        else
                        {
                            // Cleared only after a successful load, so a failed first load still
                            // forces a reload on the next batch.
                            s_bIsFirstAchievementsLoad = false;

                            // Find the achievements to unlock among those the server returned, and unlock them...
                            debugLog("  " + axAchievementsToUnlock.length + " achievements returned from server.");
                            // Each requested name is matched by a linear scan of this buffer, so
                            // the cost grows with requested names times achievements on the
                            // server.
                            AchievementBuffer xAchievements = xResult.getAchievements();
                            for (String xNextName : axAchievementsToUnlock)
                            {
                                for(Achievement xNextAchievement : xAchievements)
                                {
                                    // If we've got the same achievement, and it's not yet unlocked - unlock it...
                                    if(!xNextAchievement.getAchievementId().equals(xNextName)) continue;
                                    // Only standard achievements that are not yet unlocked are
                                    // sent; incremental ones with a matching ID fall through to
                                    // the already-unlocked log.
                                    if (xNextAchievement.getType() == Achievement.TYPE_STANDARD && xNextAchievement.getState() != Achievement.STATE_UNLOCKED)
                                    {
                                        debugLog("  Unlocking " + xNextAchievement.getAchievementId());
                                        Games.Achievements.unlock(s_xGameHelper.getApiClient(), xNextAchievement.getAchievementId());
                                    }
                                    else
                                    {
                                        debugLog("  Achievement " + xNextAchievement.getAchievementId() + " already unlocked");
                                    }

                                    // IDs are unique on the server, so the scan stops at the first
                                    // match; a name with no match is skipped without any message.
                                    break;
                                }
                            }
                            // The buffer is closed only once all names have been compared, because
                            // the inner loops read from it.
                            xAchievements.close();

                            // The operation was a success.
                            bSuccess= true;
                        }

                        return bSuccess;
                    }

                    @Override
                    protected void onPostExecute(Boolean bSuccess)
                    {
                        // Runs on the UI thread once the work is done, whether it succeeded or
                        // not, so a new batch can start after this.
                        s_xUnlockAchievementsTask= null;
                    }
                };

                // The names become doInBackground's varargs parameter.
                s_xUnlockAchievementsTask.execute(axNames);
            }
        }
    }


    public static void uploadScore(String xID, long lScore, long lScoreContext)
    {
        // The context is sent as the URI-encoded decimal text of lScoreContext. For example, 1234
        // becomes "1234" and -5 becomes "-5".
        if(s_xGameHelper != null && s_xGameHelper.isSignedIn())
        {
            // Make some encoded context data...
            String xEncodedContext= Uri.encode(lScoreContext + "");
            debugLog("Uploading score of " + lScore + " to " + xID + " with context data " + xEncodedContext);

            // Upload the score to google play servers for that user...
            Games.Leaderboards.submitScore(s_xGameHelper.getApiClient(), xID, lScore, xEncodedContext);
        }
    }


    /**
     * Implemented by getFriends; exactly one of the two methods is expected per fetch.
     */
    public static interface AsuraOnAllFriendsLoadedListener
    {
        void onError();
        void onFriendsLoaded(AsuraGoogleFriends xFriends);
    }


    /**
     * Implemented by fetchLeaderboardData; the handle passed back tells native code which request
     * finished.
     */
    public static interface AsuraOnAllScoresLoadedListener
    {
        void onAllScoresLoaded(int iHandle, AsuraGoogleLeaderboardScores xScores);
        void onError(int iHandle);
    }


}
