/*
 * Stand-in for the Flurry analytics agent, in memory with no network: it records the session's
 * API key, the events logged (name and parameters, and whether timed) and the timed events ended.
 */
package com.flurry.android;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class FlurryAgent
{
    public static String s_szSessionKey = null;
    public static int s_iLogLevel = 0;
    public static boolean s_bLogEnabled = false;
    /** Each event as "name", "name params" or "name params timed". */
    public static final List<String> s_xEvents = new ArrayList<>();
    public static final List<String> s_xEndedEvents = new ArrayList<>();

    public static void onStartSession(Context context, String apiKey)
    {
        s_szSessionKey = apiKey;
    }

    public static void onEndSession(Context context)
    {
        s_szSessionKey = null;
    }

    public static void setLogEnabled(boolean enabled)
    {
        s_bLogEnabled = enabled;
    }

    public static void setLogLevel(int level)
    {
        s_iLogLevel = level;
    }

    public static synchronized void logEvent(String name)
    {
        s_xEvents.add(name);
    }

    public static synchronized void logEvent(String name, Map<String, String> params, boolean timed)
    {
        s_xEvents.add(name + " " + new TreeMap<>(params) + (timed ? " timed" : ""));
    }

    public static synchronized void endTimedEvent(String name, Map<String, String> params)
    {
        s_xEndedEvents.add(name + " " + new TreeMap<>(params));
    }
}
