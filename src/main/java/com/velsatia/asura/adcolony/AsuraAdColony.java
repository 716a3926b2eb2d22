/*
 * Wraps the AdColony SDK for native game code. initialise configures the SDK on the UI thread and
 * registers a reward listener that passes awarded currency to native onCurrencyAwarded. A
 * synchronized map holds one video-ad object per zone: isAdReady creates or reuses a zone's entry
 * and drops it when the zone is not ready. displayAd depends on that check and always ends by
 * reporting the zone to native onVideoFinished, either at once when no ad is ready or after
 * playback. initialise must run before isAdReady or displayAd, because they use the map it
 * creates.
 */
package com.velsatia.asura.adcolony;

import android.content.pm.PackageManager;

import com.jirbo.adcolony.AdColony;
import com.jirbo.adcolony.AdColonyV4VCListener;
import com.jirbo.adcolony.AdColonyVideoAd;
import com.velsatia.asura.Asura;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class AsuraAdColony
{
	/**
	 * Set by initialise before the UI-thread configuration runs, and read by onPause and onResume
	 * to decide whether to forward the lifecycle.
	 */
	static boolean s_bIsInitialised = false;
	private static Map<String, AdColonyVideoAd> s_xAdZoneMap = null;
	
	public static void displayAd(final String xAdZone)
	{
		if (isAdReady(xAdZone))
		{
			// Taken here, as the UI thread may drop the zone's entry before the runnable runs.
			final AdColonyVideoAd xAd = s_xAdZoneMap.get(xAdZone);
			Asura.getMainActivity().runOnUiThread(new Runnable()
			{
				public void run()
				{
					xAd.showV4VC(new AsuraAdColonyVideoListener(xAdZone)
					{
						public void onAdColonyVideoFinished()
						{
							s_xAdZoneMap.remove(getAdZone());
							onVideoFinished(getAdZone());
						}

						public void onAdColonyVideoStarted() {}
					});
				}
			});
		}
		else
		{
			// The not-ready path still reports the zone as finished, so the caller gets the same
			// callback whether or not a video played.
			s_xAdZoneMap.remove(xAdZone);
			onVideoFinished(xAdZone);
		}
	}

	public static void initialise(final String xAppID, final String[] axAdZones)
	{
		s_bIsInitialised = true;
		// Native code and the UI thread both change the map.
		s_xAdZoneMap = Collections.synchronizedMap(new HashMap<String, AdColonyVideoAd>());

		Asura.getMainActivity().runOnUiThread(new Runnable()
		{
			public void run()
			{
				// Puts the app ID first and the zones after it; for example, ID "a" with zones
				// {"z1","z2"} gives {"a","z1","z2"}.
				String[] axAllAdZones = new String[1 + axAdZones.length];
				axAllAdZones[0] = xAppID;
				System.arraycopy(axAdZones, 0, axAllAdZones, 1, axAdZones.length);
				
				// Stays as the version name if the package lookup throws.
				String xVersionName = "0.0";
				try
				{
					xVersionName = Asura.getMainActivity().getPackageManager().getPackageInfo(Asura.getMainActivity().getPackageName(), 0).versionName;
				}
				catch (PackageManager.NameNotFoundException xIgnored) {}
				
				AdColony.configure(Asura.getMainActivity(), xVersionName, axAllAdZones);
				AdColony.setCustomID("zHQAd");
				AdColony.addV4VCListener(new AdColonyV4VCListener()
				{
					public void onV4VCResult(boolean bSuccess, String xCurrencyName, int nCurrencyAmount)
					{
						if (bSuccess) onCurrencyAwarded(xCurrencyName, nCurrencyAmount);
					}
				});
			}
		});
	}
	
	public static boolean isAdReady(String xAdZone)
	{
		boolean bIsAdReady;
		
		if (!s_xAdZoneMap.containsKey(xAdZone))
		{
			AdColonyVideoAd xAdZoneAd = new AdColonyVideoAd(xAdZone);
			s_xAdZoneMap.put(xAdZone, xAdZoneAd);
			bIsAdReady = xAdZoneAd.isReady();
		}
		else
		{
			bIsAdReady = s_xAdZoneMap.get(xAdZone).isReady();
		}

		// A zone that is not ready loses its entry, so the next check builds a fresh ad object for
		// it.
		if (bIsAdReady == false) s_xAdZoneMap.remove(xAdZone);
		return bIsAdReady;
	}
	
	public static void onPause()
	{
		if (s_bIsInitialised) AdColony.pause();
	}
	
	public static void onResume()
	{
		if (s_bIsInitialised) AdColony.resume(Asura.getMainActivity());
	}
	
	public static native void onCurrencyAwarded(String xCurrencyName, int nCurrencyAmount);
	public static native void onVideoFinished(String xAdZone);
}
