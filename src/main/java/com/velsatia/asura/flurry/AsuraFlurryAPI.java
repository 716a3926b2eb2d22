/*
 * Wraps Flurry analytics and full-screen ads for native code. initialiseAdSystem must run first,
 * because it creates the per-space fetch-time map, the shared FrameLayout that ads render into,
 * and one ad listener. isAdAvailable reports an ad only when there is a network connection. When
 * no ad is ready, it calls cacheAd, which throttles fetches for each ad space. displayAd shows the
 * ad on the UI thread. Events logged with parameters run on a new thread, which unpacks a packed
 * string into alternating keys and values before passing them to FlurryAgent.
 */
package com.velsatia.asura.flurry;

import android.os.SystemClock;
import android.util.Log;
import android.widget.FrameLayout;

import com.flurry.android.FlurryAdSize;
import com.flurry.android.FlurryAds;
import com.flurry.android.FlurryAgent;
import com.velsatia.asura.Asura;
import com.velsatia.asura.AsuraLib;

import java.util.HashMap;
import java.util.Map;

public class AsuraFlurryAPI
{
	// The "cache timeout" is an enforced time, in seconds, between
	// Flurry ad-caching attempts for the same ad space.
	private static final long luCACHE_TIMEOUT = 10l;
	
	private static AsuraFlurryAdListener s_xAdListener = null;
	private static FrameLayout s_xAdLayout = null;
	private static Map<String, Long> s_xLastAdCacheTime = null;
	
	public static void cacheAd(String xAdSpace)
	{
		// A fetch happens only when no ad is ready for the space and at least the timeout has
		// passed since the last fetch.
		boolean bCanCache = !FlurryAds.isAdReady(xAdSpace);
		
		Long luNow = SystemClock.elapsedRealtime();
		if (s_xLastAdCacheTime.containsKey(xAdSpace))
		{
			Long luLastCache = s_xLastAdCacheTime.get(xAdSpace);
			// With the 10 second timeout, a fetch at 5000 ms of elapsed realtime blocks new
			// fetches for the same space until 15000 ms.
			if (luNow < (luLastCache + (luCACHE_TIMEOUT * 1000)))
			{
				bCanCache = false;
			}
		}
		
		if (bCanCache)
		{
			// The time is recorded when the fetch starts, so a fetch that fails still holds back
			// the next one.
			s_xLastAdCacheTime.put(xAdSpace, luNow);
			FlurryAds.fetchAd(Asura.getMainActivity(), xAdSpace, s_xAdLayout, FlurryAdSize.FULLSCREEN);
		}
	}
	
	public static void displayAd(final String xAdZone)
	{
		Asura.getMainActivity().runOnUiThread(new Runnable()
		{
			public void run()
			{
				FlurryAds.displayAd(Asura.getMainActivity(), xAdZone, s_xAdLayout);
			}
		});
	}
	
	public static void initialiseAdSystem()
	{
		// Each call makes a new map, which resets the throttle for every ad space.
		s_xLastAdCacheTime = new HashMap<String, Long>();
		FlurryAds.initializeAds(Asura.getMainActivity());
		FlurryAds.enableTestAds(AsuraLib.isDebugOutputEnabled());
		// The layout and listener are created only on the first call, so later calls keep the same
		// container and listener.
		if (s_xAdListener == null)
		{
			s_xAdLayout = new FrameLayout(Asura.getMainActivity());
			s_xAdListener = new AsuraFlurryAdListener();
			FlurryAds.setAdListener(s_xAdListener);
		}
	}
	
	public static boolean isAdAvailable(String xAdSpace)
	{
		boolean bIsAdAvailable = false;
		
		// A connection type of 0 means there is no network connection.
		if (Asura.getNetworkConnectionType() != 0)
		{
			if (FlurryAds.isAdReady(xAdSpace))
			{
				bIsAdAvailable = true;
			}
			else
			{
				cacheAd(xAdSpace);
			}
		}

		return bIsAdAvailable;
	}
	
	public static void logEvent(String xEventName)
	{
		FlurryAgent.logEvent(xEventName);
	}
	
	public static void logEventWithParams(final String xEventName, final boolean bTimed, final String xArgsArray)
	{
		Thread xThread = new Thread(new Runnable()
		{
			public void run()
			{
				String[] axBufferedArgs = Asura.unpackMungedStringArray(xArgsArray);
				Map<String, String> axParams = new HashMap<String, String>();
				String[] axKeyValuePair = new String[2];
				int keyValuePairIndex = 0;
				// Arguments alternate key then value: {"a","1","b","2"} gives a→1 and b→2. A later
				// duplicate key overwrites the earlier one, and a trailing key with no value is
				// dropped.
				for (String xArg : axBufferedArgs)
				{
					axKeyValuePair[keyValuePairIndex++] = xArg;
					if (keyValuePairIndex == 2)
					{
						axParams.put(axKeyValuePair[0], axKeyValuePair[1]);
						keyValuePairIndex = 0;
					}
				}
				FlurryAgent.logEvent(xEventName, axParams, bTimed);
			}
		});
		xThread.start();
	}
	
	public static native void onAdFinished(String xAdZone);
	public static native void onVideoCompleted(String xAdSpace);
	
	public static void startSession(String xAPIKey)
	{
		FlurryAgent.onStartSession(Asura.getMainActivity(), xAPIKey);
		if (AsuraLib.isDebugOutputEnabled())
		{
			FlurryAgent.setLogEnabled(true);
			FlurryAgent.setLogLevel(Log.VERBOSE);
		}
	}
	
	public static void stopSession()
	{
		FlurryAgent.onEndSession(Asura.getMainActivity());
	}

	public static void stopTimedEventWithParams(final String xEventName, final String xArgsArray)
	{
		// Uses the same key-value pairing as logEventWithParams, but ends the named timed event
		// instead of logging a new one.
		Thread xThread = new Thread(new Runnable()
		{
			public void run()
			{
				String[] axBufferedArgs = Asura.unpackMungedStringArray(xArgsArray);
				Map<String, String> axParams = new HashMap<String, String>();
				String[] axKeyValuePair = new String[2];
				int keyValuePairIndex = 0;
				for (String xArg : axBufferedArgs)
				{
					axKeyValuePair[keyValuePairIndex++] = xArg;
					if (keyValuePairIndex == 2)
					{
						axParams.put(axKeyValuePair[0], axKeyValuePair[1]);
						keyValuePairIndex = 0;
					}
				}
				FlurryAgent.endTimedEvent(xEventName, axParams);
			}
		});
		xThread.start();
	}
}
