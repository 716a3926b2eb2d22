/*
 * Connects the Fuse SDK to native code for sessions, events, ads and remote game configuration.
 * startSession clears the connected flag and starts the SDK session with a callback. It then
 * registers any configuration saved in a private file. When the server's configuration arrives, it
 * replaces the native parameters and is written back to that file. Ad calls go through the UI
 * thread. isAdAvailable blocks its caller while it polls volatile flags that the SDK callback
 * sets. beginShowingAd does nothing until the session-start callback has marked the connection,
 * and it tracks whether an ad is on screen.
 */
package com.velsatia.asura.fusepowered;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.os.SystemClock;

import com.fusepowered.fuseactivities.FuseApiMoregamesBrowser;
import com.fusepowered.fuseapi.FuseAPI;
import com.fusepowered.util.FuseAdCallback;
import com.fusepowered.util.FuseLoginError;
import com.velsatia.asura.Asura;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.HashMap;

public class AsuraFuseAPI
{
	/**
	 * Set when an ad is requested; cleared when that ad is clicked or about to close.
	 */
	private static boolean s_bShowingAd = false;
	private static boolean s_bIsConnected = false;
	private static String s_xConfigurationFilename = "fuseconfig.dat";

	// Set by the UI thread's callback and polled from others, so volatile.
	static volatile boolean s_bResponseReceived = false;
	static volatile boolean s_bIsAdAvailable = false;
		
	public static void beginShowingAd()
	{
		if (s_bIsConnected)
		{
			final Activity xActivity = Asura.getMainActivity();
			s_bShowingAd = true;
			xActivity.runOnUiThread(new Runnable()
			{
				public void run()
				{
					FuseAPI.displayAd(new AsuraFuseApiAdBrowser(), new FuseAdCallback()
					{
						public void adClicked()
						{
							s_bShowingAd = false;
						}
						
						public void adDisplayed() {}
					
						public void adWillClose()
						{
							s_bShowingAd = false;
						}
					});
				}
			});
		}
	}
	
	private static native void clearGameConfigurationParameters();
	
	public static void displayMoreGames()
	{
		Asura.getMainActivity().runOnUiThread(new Runnable()
		{
			public void run()
			{
				FuseAPI.displayMoreGames(new FuseApiMoregamesBrowser());
			}
		});
	}
	
	public static void displayNotifications()
	{
		Asura.getMainActivity().runOnUiThread(new Runnable()
		{
			public void run()
			{
				FuseAPI.displayNotifications(new AlertDialog.Builder(Asura.getMainActivity()));
			}
		});
	}
	
	public static void endSession()
	{
		FuseAPI.endSession();
	}
	
	public static boolean getGameConfigurationValue(String xKey, String xValue)
	{
		boolean bIsSet = false;
		try
		{
			// Returns true only for a non-empty value. Any exception from the lookup is caught, so
			// a null value fails on isEmpty and counts as not set.
			bIsSet = !FuseAPI.getGameConfigurationValue(xKey).isEmpty();
		}
		catch (Exception ignored) {}
		return bIsSet;
	}
	
	public static boolean isAdAvailable()
	{
		// Both flags are cleared before the request, so a response from an earlier call is not
		// read as this call's answer.
		s_bResponseReceived = false;
		s_bIsAdAvailable = false;
		
		Asura.getMainActivity().runOnUiThread(new Runnable()
		{
			public void run()
			{
				FuseAPI.checkAdAvailable(new FuseAdCallback()
				{
					public void adAvailabilityResponse(int iAvailableAd, int iNumAds)
					{
						// Only a value of 1 counts as available; any other value leaves the result
						// false.
						s_bIsAdAvailable = (iAvailableAd == 1);
						s_bResponseReceived = true;
					}
					
					public void adClicked()
					{
						// The other callbacks only end the wait and leave availability false.
						s_bResponseReceived = true;
					}
					
					public void adDisplayed()
					{
						s_bResponseReceived = true;
					}
					
					public void adWillClose()
					{
						s_bResponseReceived = true;
					}
				});
			}
		});
		
		// Wait up to a second for the availability response.
		long luCheckAdTimeOut = 1000l;
		long luCheckAdEndTime = SystemClock.elapsedRealtime() + luCheckAdTimeOut;
		// Polls every 100 ms; if no response arrives within one second, the method returns false.
		while ((!s_bResponseReceived) && (SystemClock.elapsedRealtime() < luCheckAdEndTime))
		{
			try { Thread.sleep(100); } catch (InterruptedException ignored) {}
		}

		return s_bIsAdAvailable;
	}
	
	public static final boolean isConnected()
	{
		return s_bIsConnected;
	}
	
	public static boolean isShowingAd()
	{
		return s_bShowingAd;
	}
	
	public static boolean loadGameConfiguration()
	{
		boolean bSuccess = false;
		
		// The stream is closed on every path, the early return and the failures too.
		try (FileInputStream xInputFileStream = Asura.getAppContext().openFileInput(s_xConfigurationFilename))
		{
			ObjectInputStream xObjectInputStream = new ObjectInputStream(xInputFileStream);
			
			HashMap<String, String> xGameConfiguration = new HashMap<String, String>();
			// If the stored object's class cannot be found, the load returns false and registers
			// nothing.
			try { xGameConfiguration = (HashMap<String, String>)xObjectInputStream.readObject(); } catch (ClassNotFoundException exception) { return bSuccess; }

			xInputFileStream.close();
			
			// The loaded values replace any parameters native code already held.
			registerGameConfigurationParameters(xGameConfiguration);
			bSuccess = true;
		}
		catch (FileNotFoundException exception) { Asura.OutputToDebugger.error("FuseAPI: Game configuration file not found."); }
		catch (IOException exception) { Asura.OutputToDebugger.error("FuseAPI: Game configuration file failed to load."); }
		return bSuccess;
	}
	
	public static void registerEvent(String xEventName)
	{
		FuseAPI.registerEvent(xEventName);
	}
	
	public static void registerEventWithParams(String xEventName, String[] axArgs)
	{
		HashMap<String, String> axParams = new HashMap<String, String>();
		String[] axKeyValuePair = new String[2];
		int keyValuePairIndex = 0;
		// Arguments pair up as key then value, so {"level","3"} maps level to 3; a trailing key
		// with no value is dropped.
		for (String xArg : axArgs)
		{
			axKeyValuePair[keyValuePairIndex++] = xArg;
			if (keyValuePairIndex == 2)
			{
				axParams.put(axKeyValuePair[0], axKeyValuePair[1]);
				keyValuePairIndex = 0;
			}
		}
		FuseAPI.registerEvent(xEventName, axParams);
	}
	
	private static native boolean registerGameConfigurationParameter(String xKey, String xValue);
	
	public static void registerGameConfigurationParameters(HashMap<String, String> xGameConfiguration)
	{
		// Native parameters are cleared first, so a null or empty map leaves none registered.
		clearGameConfigurationParameters();
		if ((xGameConfiguration != null) && (xGameConfiguration.size() > 0))
		{
			Object[] axKeySet = xGameConfiguration.keySet().toArray();
			for (int conf = 0; conf < axKeySet.length; ++conf)
			{
				String xKey = (String)axKeySet[conf];
				registerGameConfigurationParameter(xKey, xGameConfiguration.get(xKey));
			}
		}
	}
	
	public static void resumeSession()
	{
		FuseAPI.resumeSession(null);
	}
	
	public static boolean saveGameConfiguration(HashMap<String, String> xGameConfiguration)
	{
		boolean bSuccess = false;
		
		// The stream is closed on the failures too.
		try (FileOutputStream xOutputFileStream = Asura.getAppContext().openFileOutput(s_xConfigurationFilename, Context.MODE_PRIVATE))
		{
			ObjectOutputStream xObjectOutputStream = new ObjectOutputStream(xOutputFileStream);
			
			// The whole map is written as one object, which loadGameConfiguration reads back as a
			// HashMap.
			xObjectOutputStream.writeObject(xGameConfiguration);
			xObjectOutputStream.flush();
			xObjectOutputStream.close();
			xOutputFileStream.close();
			
			bSuccess = true;
		}
		catch (FileNotFoundException exception)
		{
			Asura.OutputToDebugger.error("FuseAPI: Game configuration save failed: file not found.");
			exception.printStackTrace();
		}
		catch (IOException exception)
		{
			Asura.OutputToDebugger.error("FuseAPI: Game configuration save failed: IOException.");
			exception.printStackTrace();
		}
		
		return bSuccess;
	}
	
	public static void setSharingOfPersonalInfoEnabled(boolean bIsEnabled)
	{
		// 0 allows sharing, 1 opts the user out.
		FuseAPI.userOptOut(bIsEnabled ? 0 : 1);
	}
	
	public static void startSession(String xGameId)
	{
		Asura.OutputToDebugger.info("Starting FUSE session");
		
		// Cleared so that ad display stays off until this session's start callback runs.
		s_bIsConnected = false;
		
		FuseConnectionCallback xCallback = new FuseConnectionCallback()
		{
            public void sessionStartReceived()
            {
            	final Activity xMainActivity = Asura.getMainActivity();
            	xMainActivity.runOnUiThread(new Runnable()
    			{
    				public void run()
    				{
    					Context xApplicationContext = Asura.getAppContext();
    					
    					// The flag is set only after the SDK has been initialised on the UI
    					// thread.
    					FuseAPI.initializeFuseAPI(xMainActivity, xApplicationContext);
    					s_bIsConnected = true;
    				}
    			});
            }
            
            public void sessionLoginError(FuseLoginError xLoginError)
            {
            	Asura.OutputToDebugger.error("Error connecting to FUSE servers: " + xLoginError.getErrorCode());
            	s_bIsConnected = false;
            }
            
            public void gameConfigurationReceived()
			{
				// A received configuration goes to native code first and is then saved to the file
				// that loadGameConfiguration reads.
				HashMap<String, String> xGameConfiguration = FuseAPI.getGameConfiguration();
				registerGameConfigurationParameters(xGameConfiguration);
				saveGameConfiguration(xGameConfiguration);
			}
		};
		
		FuseAPI.startSession(xGameId, Asura.getMainActivity(), Asura.getAppContext(), xCallback);
		// Registers the values saved from the last received configuration, if the file exists.
		loadGameConfiguration();
	}
	
	public static void suspendSession()
	{
		FuseAPI.suspendSession();
	}
}
