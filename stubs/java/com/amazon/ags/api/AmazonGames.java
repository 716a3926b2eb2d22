/*
 * Stand-in for the Amazon GameCircle client: its achievements and leaderboards clients and the
 * pop-up location.
 */
package com.amazon.ags.api;

import com.amazon.ags.api.achievements.AchievementsClient;
import com.amazon.ags.api.leaderboards.LeaderboardsClient;
import com.amazon.ags.api.overlay.PopUpLocation;

import java.util.EnumSet;

public class AmazonGames
{
    public final EnumSet<AmazonGamesFeature> m_xFeatures;
    public PopUpLocation m_ePopUpLocation = null;
    private final AchievementsClient m_xAchievements = new AchievementsClient();
    private final LeaderboardsClient m_xLeaderboards = new LeaderboardsClient();

    AmazonGames(EnumSet<AmazonGamesFeature> features)
    {
        m_xFeatures = features;
    }

    public AchievementsClient getAchievementsClient()
    {
        return m_xAchievements;
    }

    public LeaderboardsClient getLeaderboardsClient()
    {
        return m_xLeaderboards;
    }

    public void setPopUpLocation(PopUpLocation location)
    {
        m_ePopUpLocation = location;
    }
}
