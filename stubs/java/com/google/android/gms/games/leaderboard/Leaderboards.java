/*
 * Stand-in for the games API's leaderboards client, in memory: submitted scores are kept, each
 * player's best, ranked highest first; the social collection holds the local player and the
 * friends the host gives Games (s_xFriends); loads page through them; the UIs are intents.
 */
package com.google.android.gms.games.leaderboard;

import android.content.Intent;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.GamesStatusCodes;
import com.google.android.gms.games.Player;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Leaderboards
{
    public static final String ACTION_VIEW = "com.google.android.gms.games.VIEW_LEADERBOARD_SCORES";
    public static final String ACTION_VIEW_ALL = "com.google.android.gms.games.VIEW_LEADERBOARDS";

    /** Each leaderboard's scores, best first. */
    public final Map<String, List<LeaderboardScore>> m_xScores = new HashMap<>();

    public static class LoadScoresResult
    {
        private final Status m_xStatus;
        private final LeaderboardScoreBuffer m_xScores;

        LoadScoresResult(Status status, LeaderboardScoreBuffer scores)
        {
            m_xStatus = status;
            m_xScores = scores;
        }

        public Status getStatus()
        {
            return m_xStatus;
        }

        public LeaderboardScoreBuffer getScores()
        {
            return m_xScores;
        }

        /**
         * The body is empty in this stub; in the games API, releasing the result frees its score
         * buffer.
         */
        public void release()
        {
        }
    }

    public Intent getLeaderboardIntent(GoogleApiClient client, String leaderboardID)
    {
        return new Intent(ACTION_VIEW).putExtra("LEADERBOARD_ID", leaderboardID);
    }

    public Intent getAllLeaderboardsIntent(GoogleApiClient client)
    {
        return new Intent(ACTION_VIEW_ALL);
    }

    /** Keeps a player's best score on the board. */
    public synchronized void submitScore(Player player, String leaderboardID, long score, String tag)
    {
        List<LeaderboardScore> scores = m_xScores.computeIfAbsent(leaderboardID, id -> new ArrayList<>());
        for (LeaderboardScore old : scores)
        {
            if (old.getScoreHolder().getPlayerId().equals(player.getPlayerId()))
            {
                if (old.getRawScore() >= score)
                {
                    return;
                }
                scores.remove(old);
                break;
            }
        }
        scores.add(new LeaderboardScore(player, score, tag));
        scores.sort((a, b) -> Long.compare(b.getRawScore(), a.getRawScore()));
    }

    public void submitScore(GoogleApiClient client, String leaderboardID, long score, String tag)
    {
        if (client.isConnected())
        {
            submitScore(Games.s_xLocalPlayer, leaderboardID, score, tag);
        }
    }

    /**
     * This stub ignores the span and forceReload, unlike the games API, which loads the daily,
     * weekly or all-time scores the span names; here every span gives each player's best score
     * ever.
     */
    public synchronized PendingResult<LoadScoresResult> loadTopScores(GoogleApiClient client, String leaderboardID, int span, int collection, int maxResults, boolean forceReload)
    {
        List<LeaderboardScore> all = new ArrayList<>();
        for (LeaderboardScore score : m_xScores.getOrDefault(leaderboardID, new ArrayList<>()))
        {
            if (collection == LeaderboardVariant.COLLECTION_PUBLIC || Games.isInCircle(score.getScoreHolder()))
            {
                LeaderboardScore ranked = new LeaderboardScore(score.getScoreHolder(), score.getRawScore(), score.getScoreTag());
                ranked.m_lRank = all.size() + 1;
                all.add(ranked);
            }
        }
        return loadMoreScores(client, new LeaderboardScoreBuffer(new ArrayList<>(), all), maxResults, 0);
    }

    /**
     * This stub ignores pageDirection and always appends the next page, unlike the games API,
     * which can also load the previous page.
     */
    public synchronized PendingResult<LoadScoresResult> loadMoreScores(GoogleApiClient client, LeaderboardScoreBuffer buffer, int maxResults, int pageDirection)
    {
        int status = Games.status(client);
        LeaderboardScoreBuffer more = new LeaderboardScoreBuffer(buffer.m_xScores, buffer.m_xAll);
        if (status == GamesStatusCodes.STATUS_OK)
        {
            int end = Math.min(buffer.m_xAll.size(), buffer.getCount() + maxResults);
            more.m_xScores.addAll(buffer.m_xAll.subList(buffer.getCount(), end));
        }
        return new PendingResult<>(new LoadScoresResult(new Status(status), more));
    }
}
