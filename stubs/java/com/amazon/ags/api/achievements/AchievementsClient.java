/*
 * Stand-in for Amazon GameCircle's achievements client: it keeps each achievement's progress
 * (0 to 100 percent; it never goes back) and counts the overlays shown.
 */
package com.amazon.ags.api.achievements;

import com.amazon.ags.api.AGResponseCallback;

import java.util.HashMap;
import java.util.Map;

public class AchievementsClient
{
    public final Map<String, Float> m_xProgress = new HashMap<>();
    public int m_iOverlaysShown = 0;

    public void updateProgress(String achievementID, float percentComplete, AGResponseCallback<UpdateProgressResponse> callback)
    {
        boolean error = percentComplete < 0 || percentComplete > 100;
        if (!error)
        {
            m_xProgress.merge(achievementID, percentComplete, Math::max);
        }
        callback.onComplete(new UpdateProgressResponse(error));
    }

    public void showAchievementsOverlay()
    {
        m_iOverlaysShown++;
    }
}
