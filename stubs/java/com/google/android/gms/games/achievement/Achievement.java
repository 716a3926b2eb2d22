/*
 * Stand-in for a games API achievement: standard or incremental, hidden, revealed or unlocked.
 */
package com.google.android.gms.games.achievement;

public class Achievement
{
    public static final int TYPE_STANDARD = 0;
    public static final int TYPE_INCREMENTAL = 1;
    public static final int STATE_UNLOCKED = 0;
    public static final int STATE_REVEALED = 1;
    public static final int STATE_HIDDEN = 2;

    private final String m_szID;
    private final int m_iType;
    private final int m_iTotalSteps;
    int m_iState = STATE_REVEALED;
    int m_iSteps = 0;

    public Achievement(String id, int type, int totalSteps)
    {
        m_szID = id;
        m_iType = type;
        m_iTotalSteps = totalSteps;
    }

    public String getAchievementId()
    {
        return m_szID;
    }

    public int getType()
    {
        return m_iType;
    }

    public int getState()
    {
        return m_iState;
    }

    public int getCurrentSteps()
    {
        return m_iSteps;
    }

    /**
     * The type goes unchecked here, whereas the games API fails an increment of an achievement
     * that is not incremental.
     */
    void increment(int steps)
    {
        m_iSteps = Math.min(m_iTotalSteps, m_iSteps + steps);
        if (m_iSteps >= m_iTotalSteps)
        {
            m_iState = STATE_UNLOCKED;
        }
    }
}
