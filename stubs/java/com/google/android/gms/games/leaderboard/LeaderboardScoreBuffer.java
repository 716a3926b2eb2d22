/*
 * Stand-in for the games API's score buffer; loading more grows the same list.
 */
package com.google.android.gms.games.leaderboard;

import java.util.ArrayList;
import java.util.List;

public class LeaderboardScoreBuffer
{
    final List<LeaderboardScore> m_xScores;
    final List<LeaderboardScore> m_xAll;

    LeaderboardScoreBuffer(List<LeaderboardScore> loaded, List<LeaderboardScore> all)
    {
        m_xScores = new ArrayList<>(loaded);
        m_xAll = all;
    }

    public int getCount()
    {
        return m_xScores.size();
    }

    public LeaderboardScore get(int index)
    {
        return m_xScores.get(index);
    }

    /** Releases the loaded scores: a closed buffer holds none. */
    public void close()
    {
        m_xScores.clear();
    }
}
