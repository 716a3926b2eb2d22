/*
 * Stand-in for a games API player: an id and a display name.
 */
package com.google.android.gms.games;

public class Player
{
    private final String m_szID;
    private final String m_szName;

    public Player(String id, String name)
    {
        m_szID = id;
        m_szName = name;
    }

    public String getPlayerId()
    {
        return m_szID;
    }

    public String getDisplayName()
    {
        return m_szName;
    }
}
