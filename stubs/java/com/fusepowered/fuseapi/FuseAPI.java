/*
 * Stand-in for the Fuse SDK's service, in memory with no network. A session starts as a server's
 * answer would, later on the main thread, and then delivers the game configuration that the host
 * gives it (s_xServerConfiguration; none when null).
 * An ad is available when the host says so (s_bAdAvailable); displaying one opens the ad activity
 * and keeps the callback in fuseAdCallback. Events, the opt-out and the session's state are kept.
 */
package com.fusepowered.fuseapi;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.fusepowered.util.FuseAdCallback;
import com.fusepowered.util.FuseCallback;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.TreeMap;

public class FuseAPI
{
    public static FuseAdCallback fuseAdCallback = null;

    public static HashMap<String, String> s_xServerConfiguration = null;
    public static boolean s_bAdAvailable = false;
    public static final List<String> s_xNotifications = new ArrayList<>();
    public static String s_szState = "none";
    public static final List<String> s_xEvents = new ArrayList<>();
    public static int s_iOptOut = 0;

    private static Activity s_xActivity = null;
    private static HashMap<String, String> s_xConfiguration = new HashMap<>();

    public static void startSession(String gameID, Activity activity, Context context, final FuseCallback callback)
    {
        s_xActivity = activity;
        s_szState = "started " + gameID;
        new Handler(Looper.getMainLooper()).post(() ->
        {
            callback.sessionStartReceived();
            if (s_xServerConfiguration != null)
            {
                s_xConfiguration = new HashMap<>(s_xServerConfiguration);
                callback.gameConfigurationReceived();
            }
        });
    }

    public static void initializeFuseAPI(Activity activity, Context context)
    {
        s_xActivity = activity;
    }

    public static HashMap<String, String> getGameConfiguration()
    {
        return s_xConfiguration;
    }

    public static String getGameConfigurationValue(String key)
    {
        return s_xConfiguration.get(key);
    }

    public static void checkAdAvailable(FuseAdCallback callback)
    {
        callback.adAvailabilityResponse(s_bAdAvailable ? 1 : 0, s_bAdAvailable ? 1 : 0);
    }

    public static void displayAd(Activity browser, FuseAdCallback callback)
    {
        fuseAdCallback = callback;
        s_xActivity.startActivity(new Intent(s_xActivity, browser.getClass()));
        callback.adDisplayed();
    }

    public static void displayMoreGames(Activity browser)
    {
        s_xActivity.startActivity(new Intent(s_xActivity, browser.getClass()));
    }

    public static void displayNotifications(AlertDialog.Builder builder)
    {
        if (!s_xNotifications.isEmpty())
        {
            builder.setMessage(s_xNotifications.remove(0)).setPositiveButton("OK", null).show();
        }
    }

    public static void registerEvent(String name)
    {
        s_xEvents.add(name);
    }

    public static void registerEvent(String name, HashMap<String, String> params)
    {
        s_xEvents.add(name + " " + new TreeMap<>(params));
    }

    public static void userOptOut(int optOut)
    {
        s_iOptOut = optOut;
    }

    public static void suspendSession()
    {
        s_szState = "suspended";
    }

    public static void resumeSession(Activity activity)
    {
        s_szState = "resumed";
    }

    public static void endSession()
    {
        s_szState = "ended";
    }
}
