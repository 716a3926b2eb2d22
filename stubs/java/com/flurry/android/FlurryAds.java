/*
 * Stand-in for the Flurry ad service, in memory with no network: a fetched ad space becomes ready
 * and the listener hears it; displaying a ready space opens and renders it (then it is used up),
 * displaying one that is not ready fails to render. Closing an ad is the user's part: the host
 * calls the listener.
 */
package com.flurry.android;

import android.content.Context;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class FlurryAds
{
    public static FlurryAdListener s_xListener = null;
    public static boolean s_bTestAds = false;
    public static final List<String> s_xFetches = new ArrayList<>();
    private static final Set<String> s_xReady = new HashSet<>();

    public static void initializeAds(Context context)
    {
        s_xReady.clear();
    }

    public static void enableTestAds(boolean enabled)
    {
        s_bTestAds = enabled;
    }

    public static void setAdListener(FlurryAdListener listener)
    {
        s_xListener = listener;
    }

    public static boolean isAdReady(String adSpace)
    {
        return s_xReady.contains(adSpace);
    }

    public static void fetchAd(Context context, String adSpace, ViewGroup container, FlurryAdSize size)
    {
        s_xFetches.add(adSpace);
        s_xReady.add(adSpace);
        if (s_xListener != null)
        {
            s_xListener.spaceDidReceiveAd(adSpace);
        }
    }

    public static void displayAd(Context context, String adSpace, ViewGroup container)
    {
        if (s_xReady.remove(adSpace) && s_xListener.shouldDisplayAd(adSpace, FlurryAdType.WEB_TAKEOVER))
        {
            s_xListener.onAdOpened(adSpace);
            s_xListener.onRendered(adSpace);
        }
        else
        {
            s_xListener.onRenderFailed(adSpace);
        }
    }
}
