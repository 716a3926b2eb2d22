/*
 * Stand-in for the games API's achievement buffer.
 */
package com.google.android.gms.games.achievement;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

public class AchievementBuffer implements Iterable<Achievement>
{
    private final List<Achievement> m_xAchievements;

    AchievementBuffer(Collection<Achievement> achievements)
    {
        m_xAchievements = new ArrayList<>(achievements);
    }

    @Override
    public Iterator<Achievement> iterator()
    {
        return m_xAchievements.iterator();
    }

    /**
     * Does nothing here; closing the public buffer releases its data.
     */
    public void close()
    {
    }
}
