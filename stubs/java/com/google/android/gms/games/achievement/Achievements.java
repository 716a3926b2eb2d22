/*
 * Stand-in for the games API's achievements client, in memory: the host defines achievements in
 * m_xAchievements; unlocking and incrementing change them while signed in; loading lists them;
 * the UI is an intent for the activity to start.
 */
package com.google.android.gms.games.achievement;

import android.content.Intent;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.GamesStatusCodes;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Achievements
{
    public static final String ACTION_VIEW = "com.google.android.gms.games.VIEW_ACHIEVEMENTS";

    public final Map<String, Achievement> m_xAchievements = new LinkedHashMap<>();

    public static class LoadAchievementsResult
    {
        private final Status m_xStatus;
        private final AchievementBuffer m_xAchievements;

        LoadAchievementsResult(Status status, AchievementBuffer achievements)
        {
            m_xStatus = status;
            m_xAchievements = achievements;
        }

        public Status getStatus()
        {
            return m_xStatus;
        }

        public AchievementBuffer getAchievements()
        {
            return m_xAchievements;
        }

        /**
         * Does nothing here; releasing the public result frees its data buffer.
         */
        public void release()
        {
        }
    }

    public Intent getAchievementsIntent(GoogleApiClient client)
    {
        return new Intent(ACTION_VIEW);
    }

    public synchronized void unlock(GoogleApiClient client, String id)
    {
        Achievement achievement = m_xAchievements.get(id);
        if (client.isConnected() && achievement != null)
        {
            achievement.m_iState = Achievement.STATE_UNLOCKED;
        }
    }

    public synchronized void increment(GoogleApiClient client, String id, int steps)
    {
        Achievement achievement = m_xAchievements.get(id);
        if (client.isConnected() && achievement != null && achievement.getType() == Achievement.TYPE_INCREMENTAL)
        {
            achievement.increment(steps);
        }
    }

    /**
     * forceReload is ignored here; the public client uses it to choose between fresh and cached
     * data.
     */
    public synchronized PendingResult<LoadAchievementsResult> load(GoogleApiClient client, boolean forceReload)
    {
        int status = Games.status(client);
        return new PendingResult<>(new LoadAchievementsResult(new Status(status), new AchievementBuffer(status == GamesStatusCodes.STATUS_OK ? m_xAchievements.values() : List.<Achievement>of())));
    }
}
