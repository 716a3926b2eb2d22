package com.velsatia.asura.tapjoy;

import android.app.Activity;
import android.content.Context;
import android.telephony.TelephonyManager;

import com.velsatia.asura.Asura;
import com.tapjoy.TapjoyConnect;
import com.tapjoy.TapjoyLog;

public class AsuraTapjoy
{
	// Variables
	public static final int s_iSTRING_MESSAGE_TAPJOY_AWARD = 486015909;
	static AsuraTapjoyNotifier s_xNotifier = null; // Receives Tapjoy point callbacks
	/**
	 * True while a getTapPoints request, or the spend that follows it, is pending; further polls
	 * are blocked until awardPoints or onPointsSpent clears it.
	 */
	static boolean s_bCheckRequestActive = false;
	static int s_iPointsBeingSpent = 0; // Credited to native code once the spend succeeds
	
	public static void awardPoints(int iPointsAcquired)
	{
		// Cleared before the amount check, so a zero total (as from the failure callback) still
		// re-enables polling.
		s_bCheckRequestActive = false;
		if (iPointsAcquired > 0)
		{
			if (isConnected())
			{
				// Polls stay blocked until the spend answers, and native code is credited only
				// once the points are spent, so a balance is never credited twice.
				s_bCheckRequestActive = true;
				s_iPointsBeingSpent = iPointsAcquired;
			
				// Spend the awarded points so that we don't report them twice 
				TapjoyConnect.getTapjoyConnectInstance().spendTapPoints(iPointsAcquired, s_xNotifier);
			}
		}
	}
	
	static void onPointsSpent(boolean bSpent)
	{
		// A failed spend credits nothing; the points stay on the balance for the next poll.
		s_bCheckRequestActive = false;
		if (bSpent)
		{
			awardTapjoyPoints(s_iPointsBeingSpent);
			Asura.displayToast(getAwardMessage(s_iPointsBeingSpent));
		}
	}
	
	private native static void awardTapjoyPoints(int iPointsAcquired);
	
	public static void checkForNewPoints()
	{
		// A call while a request is pending does nothing, not even logging.
		if (!s_bCheckRequestActive)
		{
			if (isConnected() && s_xNotifier != null)
			{
				s_bCheckRequestActive = true;
				TapjoyConnect.getTapjoyConnectInstance().getTapPoints(s_xNotifier);
			}
			else
				Asura.OutputToDebugger.error("Failed to check for new Tapjoy points: " + (!isConnected() ? "Not Connected to server" : "No notifier object exists."));
		}
	}
	
	public static void connect(String xTapjoyAppID, String xTapjoySecretKey)
	{
		TapjoyLog.enableLogging(false);
    	
		Activity mainActivity = Asura.getMainActivity();
    	// The result is read back as the shared instance; null means failure, and isConnected
    	// tests the same instance.
    	TapjoyConnect.requestTapjoyConnect(mainActivity, xTapjoyAppID, xTapjoySecretKey);
    	TapjoyConnect tapjoyConnect = TapjoyConnect.getTapjoyConnectInstance();
		// The notifier and the flag are reset whether or not the connection succeeded.
		s_xNotifier = new AsuraTapjoyNotifier();
		s_bCheckRequestActive = false;
		if(tapjoyConnect != null)
		{
			Asura.OutputToDebugger.info("Connected to Tapjoy.");
			TelephonyManager telephonyManager = (TelephonyManager)mainActivity.getSystemService(Context.TELEPHONY_SERVICE);
			String deviceId = telephonyManager.getDeviceId();
			tapjoyConnect.setUserID(deviceId);
			tapjoyConnect.setEarnedPointsNotifier(s_xNotifier);
		}
		else
			Asura.OutputToDebugger.error("Tapjoy Connection failed");
    }
	
	private native static String getAwardMessage(int iPointsAcquired);
	
	public static boolean isConnected()
	{
		return TapjoyConnect.getTapjoyConnectInstance() != null;
	}
	
	public static void showOffers()
	{
		if (isConnected())
			TapjoyConnect.getTapjoyConnectInstance().showOffers();
	}
}
