/*
 * Stand-in for the games API's player buffer; loading more grows the same list.
 */
package com.google.android.gms.games;

import java.util.ArrayList;
import java.util.List;

public class PlayerBuffer
{
    final List<Player> m_xPlayers;

    PlayerBuffer(List<Player> players)
    {
        m_xPlayers = new ArrayList<>(players);
    }

    public int getCount()
    {
        return m_xPlayers.size();
    }

    public Player get(int index)
    {
        return m_xPlayers.get(index);
    }

    /** Releases the loaded players: a closed buffer holds none. */
    public void close()
    {
        m_xPlayers.clear();
    }
}
