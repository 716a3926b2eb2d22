/*
 * Stand-in for Amazon GameCircle's leaderboards client: it keeps each leaderboard's best score and
 * counts the overlays shown.
 */
package com.amazon.ags.api.leaderboards;

import java.util.HashMap;
import java.util.Map;

public class LeaderboardsClient
{
    public final Map<String, Long> m_xScores = new HashMap<>();
    public int m_iOverlaysShown = 0;

    public void submitScore(String leaderboardID, long score, String developerPayload)
    {
        m_xScores.merge(leaderboardID, score, Math::max);
    }

    public void showLeaderboardsOverlay()
    {
        m_iOverlaysShown++;
    }
}
