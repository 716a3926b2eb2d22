package com.velsatia.asura.flurry;

import com.flurry.android.FlurryAdListener;
import com.flurry.android.FlurryAdType;

/**
 * Closing an ad and failing to render are handled alike: a new fetch is queued, still subject to
 * the cache timeout, then native code is told the ad finished.
 */
class AsuraFlurryAdListener implements FlurryAdListener
{
	public void onAdClicked(String xAdSpace) {}
	public void onAdClosed(String xAdSpace)
	{
		// Stick a request for a new ad into the ad-queue.
		AsuraFlurryAPI.cacheAd(xAdSpace);
		
		// Now we can tell Asura that the ad has finished.
		AsuraFlurryAPI.onAdFinished(xAdSpace);
	}
	public void onAdOpened(String xAdSpace) {}
	public void onApplicationExit(String xAdSpace) {}
	public void onRenderFailed(String xAdSpace)
	{
		// For any render failure, we assume that the ad has "finished",
		// and stick a request for a new ad into the ad-queue.
		AsuraFlurryAPI.cacheAd(xAdSpace);
		
		// Now we can tell Asura that the ad has finished.
		AsuraFlurryAPI.onAdFinished(xAdSpace);
	}
	public void onRendered(String xAdSpace) {}
	public void onVideoCompleted(String xAdSpace) { AsuraFlurryAPI.onVideoCompleted(xAdSpace); }
	/**
	 * Every ad is allowed to display.
	 */
	public boolean shouldDisplayAd(String xAdSpace, FlurryAdType iType) { return true; }
	public void spaceDidFailToReceiveAd(String xAdSpace) {}
	public void spaceDidReceiveAd(String xAdSpace) {}
}
