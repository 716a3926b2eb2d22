/*
 * Stand-in for the AdColony SDK, in memory with no network: configure takes the app ID followed
 * by its zones, and each configured zone has an ad ready. A zone's reward is what the host puts in
 * s_xRewards (currency name and amount); a zone without one gives no reward.
 */
package com.jirbo.adcolony;

import android.app.Activity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AdColony
{
    public static String s_szAppID = null;
    public static final List<String> s_xZones = new ArrayList<>();
    public static final Map<String, Object[]> s_xRewards = new HashMap<>();
    public static String s_szCustomID = null;
    public static boolean s_bPaused = false;
    public static final List<AdColonyV4VCListener> s_xRewardListeners = new ArrayList<>();

    public static void configure(Activity activity, String clientVersion, String... appIDAndZones)
    {
        s_szAppID = appIDAndZones[0];
        s_xZones.clear();
        for (int i = 1; i < appIDAndZones.length; i++)
        {
            s_xZones.add(appIDAndZones[i]);
        }
    }

    public static void setCustomID(String customID)
    {
        s_szCustomID = customID;
    }

    public static void addV4VCListener(AdColonyV4VCListener listener)
    {
        s_xRewardListeners.add(listener);
    }

    public static void pause()
    {
        s_bPaused = true;
    }

    public static void resume(Activity activity)
    {
        s_bPaused = false;
    }
}
