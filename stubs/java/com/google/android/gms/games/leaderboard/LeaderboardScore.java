/*
 * Stand-in for a score on a games API leaderboard: its holder, value, tag and rank.
 */
package com.google.android.gms.games.leaderboard;

import com.google.android.gms.games.Player;

public class LeaderboardScore
{
    private final Player m_xHolder;
    private final long m_lScore;
    private final String m_szTag;
    /**
     * The rank stays 0 until code in this package sets it, while the games API numbers ranks from
     * 1.
     */
    long m_lRank = 0;

    public LeaderboardScore(Player holder, long score, String tag)
    {
        m_xHolder = holder;
        m_lScore = score;
        m_szTag = tag;
    }

    public Player getScoreHolder()
    {
        return m_xHolder;
    }

    public String getScoreHolderDisplayName()
    {
        return m_xHolder.getDisplayName();
    }

    public long getRawScore()
    {
        return m_lScore;
    }

    public String getScoreTag()
    {
        return m_szTag;
    }

    public long getRank()
    {
        return m_lRank;
    }
}
