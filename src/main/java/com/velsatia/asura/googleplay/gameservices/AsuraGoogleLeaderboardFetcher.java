package com.velsatia.asura.googleplay.gameservices;

import android.os.AsyncTask;

import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.GamesStatusCodes;
import com.google.android.gms.games.leaderboard.LeaderboardScore;
import com.google.android.gms.games.leaderboard.LeaderboardScoreBuffer;
import com.google.android.gms.games.leaderboard.LeaderboardVariant;
import com.google.android.gms.games.leaderboard.Leaderboards;
import com.velsatia.asura.Asura;

import java.util.concurrent.TimeUnit;

/**
 * Holds the state of one fetch at a time. It counts as busy while m_iScoresLeftToGet > 0, which
 * lasts until shutdown resets it.
 */
public class AsuraGoogleLeaderboardFetcher
{
    /**
     * Passing -1 as iCount means every score. It becomes Integer.MAX_VALUE below.
     */
    private static final int iALL_SCORES = -1;
    /**
     * The most scores requested from the server in one page.
     */
    private static final int iMAX_SCORES_FROM_SERVER = 25;

    private static boolean s_bEnableDebugLog= false;


    private int m_iHandle= -1;
    private String m_xLeaderboardID= null;
    private boolean m_bFriendsOnly= false;
    int m_iScoresLeftToGet= 0;
    int m_iTotalScoresToGet= 0;
    AsuraGoogleLeaderboardScores m_xScores= null;
    AsuraGoogleGameServicesAPI.AsuraOnAllScoresLoadedListener m_xCallbackFunctor;


    AsuraGoogleLeaderboardFetcher(int iHandle, String xLeaderboardID, boolean bFriendsOnly)
    {
        m_iHandle = iHandle;
        m_xLeaderboardID= xLeaderboardID;
        m_bFriendsOnly= bFriendsOnly;
        m_xCallbackFunctor = null;
    }


    public static void debugLog(String xMessage)
    {
        if(s_bEnableDebugLog) Asura.OutputToDebugger.info(xMessage);
    }


    /**
     * With 60 scores still wanted this asks for 25. With 10 still wanted it asks for 10.
     */
    private int getNextBatchAmount()
    {
        return Math.min(iMAX_SCORES_FROM_SERVER, m_iScoresLeftToGet);
    }


    /**
     * Gets the score-data from the given leaderboard.
     *
     * @param iCount The number of scores to retrieve (-1 for all scores).
     * @return TRUE if the fetch was started; otherwise, FALSE (if it is already busy getting score data for this leaderboard, or not signed in).
     */
    boolean fetchLeaderboards(int iCount, AsuraGoogleGameServicesAPI.AsuraOnAllScoresLoadedListener xCallbackFunctor)
    {
        boolean bValidData= true;

        // Shouldn't be able to start another fetch request without the old one finishing.
        if(m_iScoresLeftToGet > 0)
        {
            Asura.OutputToDebugger.error("System is already obtaining scores for the " + m_xLeaderboardID + " leaderboard.");
            bValidData= false;
        }
        // This operation requires being signed into Google Play services.
        else if(!AsuraGoogleGameServicesAPI.isSignedIn())
        {
            Asura.OutputToDebugger.warn("  Attempting to retrieve scores when not connected to Google Play services.");
            bValidData= false;
        }
        else
        {
            if(iCount == iALL_SCORES && !m_bFriendsOnly)
            {
                Asura.OutputToDebugger.warn("It is NOT recommended to get all scores from a non-friends leaderboard.");
            }

            // Initialise the loader data...
            debugLog("Getting " + (iCount == iALL_SCORES ? "all" : iCount) + (m_bFriendsOnly ? " friends'" : "") + " scores from " + m_xLeaderboardID);
            // For "all", MAX_VALUE keeps the remaining count above zero. The loop then ends only
            // when the leaderboard stops growing.
            m_iTotalScoresToGet = (iCount == iALL_SCORES ? Integer.MAX_VALUE : iCount);
            m_iScoresLeftToGet= m_iTotalScoresToGet;

            // Create a list for holding the scores...
            m_xScores= new AsuraGoogleLeaderboardScores();

            // Store the callback functor...
            m_xCallbackFunctor= xCallbackFunctor;

            // Fetch the scores in the background...
            new AsyncTask<Void, Void, Boolean>()
            {
                /**
                 * Loads the scores batch by batch, collecting the score information.
                 */

                @Override
                protected Boolean doInBackground(Void... params)
                {
                    // A friends-only fetch reads the social collection; otherwise the public one.
                    // Both use the all-time span.
                    int iCollection= m_bFriendsOnly ? LeaderboardVariant.COLLECTION_SOCIAL : LeaderboardVariant.COLLECTION_PUBLIC;
                    int iBatchSize= getNextBatchAmount();

                    // Grab the initial batch of scores from the server...
                    debugLog("  Retrieving initial batch of " + iBatchSize + " scores");
                    int iPreviousCount= 0;
                    PendingResult<Leaderboards.LoadScoresResult> xPendingLoadResult= Games.Leaderboards.loadTopScores(AsuraGoogleGameServicesAPI.getApiClient(), m_xLeaderboardID, LeaderboardVariant.TIME_SPAN_ALL_TIME, iCollection, iBatchSize, false);

                    // Keep waiting for batches until no further request is needed...
                    while(xPendingLoadResult != null)
                    {
                        // Blocks the background thread for up to 60 seconds per page.
                        Leaderboards.LoadScoresResult xLoadResult = xPendingLoadResult.await(60, TimeUnit.SECONDS);

                        // Check the result, and output it to log if it is wrong...
                        int iStatusCode = xLoadResult.getStatus().getStatusCode();
                        if (iStatusCode != GamesStatusCodes.STATUS_OK)
                        {
                            Asura.OutputToDebugger.warn("Failed to get leaderboard scores: " + GamesStatusCodes.getStatusString(iStatusCode));
                            xLoadResult.release();
                            return false;
                        }

                        // Extract the scores from the result...
                        LeaderboardScoreBuffer xBuffer = xLoadResult.getScores();
                        // The loop ends unless a further page is requested below.
                        xPendingLoadResult = null;    // Assume we don't need to fetch again initially.

                        // Work out how many are left needing to be added...
                        m_iScoresLeftToGet = m_iTotalScoresToGet - xBuffer.getCount();

                        // Enumerate through the new scores, and add them to the list...
                        debugLog("    Retrieved " + xBuffer.getCount() + " scores (Last retrieved: " + iPreviousCount + ", Left to get: " + m_iScoresLeftToGet + ")");
                        // Each buffer holds every score loaded so far, so only indices from
                        // iPreviousCount onward are new. For 60 scores: 0–24, then 25–49, then
                        // 50–59.
                        int iLastBatchOffset = iPreviousCount;
                        // Stops the last page from adding more than was asked for, e.g. 60 asked
                        // and 75 held adds only up to index 59.
                        int iBatchLength = Math.min(m_iTotalScoresToGet, xBuffer.getCount());    // There could be less than m_iTotalScoresToGet scores on the leaderboard.
                        debugLog("  Processing " + (iBatchLength - iLastBatchOffset) + " scores");
                        for (int i = iLastBatchOffset; i < iBatchLength; ++i)
                        {
                            LeaderboardScore xNewScore = xBuffer.get(i);
                            m_xScores.add(xNewScore);
                            debugLog("      " + xNewScore.getRank() + ": " + xNewScore.getScoreHolderDisplayName() + " - " + xNewScore.getRawScore() + " (" + xNewScore.getScoreTag() + ") - " + xNewScore.getScoreHolder().getPlayerId());
                        }

                        // If we still need to retrieve more than we had last time, do it now (as long as we got some new data)...
                        // Fetching stops once enough scores are held, or when a page added
                        // nothing. For example, a 30-score board read as "all" loads 25, then 30,
                        // then 30 again and stops.
                        if (m_iScoresLeftToGet > 0 && xBuffer.getCount() != iLastBatchOffset)
                        {
                            iBatchSize = getNextBatchAmount();
                            debugLog("  Retrieving additional batch of " + iBatchSize + " scores");
                            xPendingLoadResult = Games.Leaderboards.loadMoreScores(AsuraGoogleGameServicesAPI.getApiClient(), xBuffer, iBatchSize, 0);
                        }

                        // Update the previous count before dropping out (or before looping for the next batch)...
                        iPreviousCount= xBuffer.getCount();

                        // Free the data we've obtained, now that the count is read and any further request has taken the buffer...
                        xBuffer.close();
                        xLoadResult.release();
                    }

                    return true;
                }

                @Override
                protected void onPostExecute(Boolean bSuccess)
                {
                    // Runs on the UI thread, so the listener and the state reset happen there.
                    shutdown(bSuccess);
                }
            }.execute();
        }

        return bValidData;
    }


    /**
     * Calls the listener before resetting, so the listener receives the collected scores. After
     * the reset the fetcher accepts a new request.
     */
    void shutdown(boolean bSuccess)
    {
        if(bSuccess)
        {
            m_xCallbackFunctor.onAllScoresLoaded(m_iHandle, m_xScores);
        }
        else
        {
            m_xCallbackFunctor.onError(m_iHandle);
        }

        // Reset state data, to allow possibility of another fetch operation...
        m_iScoresLeftToGet= 0;
        m_xScores= null;
        m_xCallbackFunctor= null;
    }
}
