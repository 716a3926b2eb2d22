/*
 * Connects the engine's store and achievement calls to the Amazon games and in-app purchasing
 * libraries. Some calls go straight to the SDK. Others post messages to AsuraAmazonUIHandler, and
 * the matching _fromMsg methods hold the work for those messages. A purchase goes from
 * makePurchase to makePurchase_fromMsg, which builds a SKU from the package name and starts a
 * request. Each request ID is recorded against its product ID until getProductIDFromRequestID
 * takes it back out. Successful purchases are stacked, and checkForNewPurchases hands them to
 * AsuraIAPSystem. initialise has to run first, because it creates the stack and the map.
 */
package com.velsatia.asura.amazon;

import android.os.Bundle;
import android.os.Message;

import com.amazon.ags.api.AGResponseCallback;
import com.amazon.ags.api.AmazonGames;
import com.amazon.ags.api.AmazonGamesCallback;
import com.amazon.ags.api.AmazonGamesClient;
import com.amazon.ags.api.AmazonGamesFeature;
import com.amazon.ags.api.AmazonGamesStatus;
import com.amazon.ags.api.achievements.UpdateProgressResponse;
import com.amazon.ags.api.overlay.PopUpLocation;
import com.amazon.inapp.purchasing.Offset;
import com.amazon.inapp.purchasing.PurchasingManager;
import com.velsatia.asura.Asura;
import com.velsatia.asura.AsuraIAPSystem;
import com.velsatia.asura.AsuraLib;
import com.velsatia.asura.AsuraSharedPreferences;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Stack;

public class AsuraAmazonAPI
{
	/**
	 * Preference key under which the purchase-updates offset is stored for the current user.
	 * restorePurchases reads it back.
	 */
	public static final String xOFFSET = "offset";
	
	/// Members
	private static AsuraAmazonUIHandler s_xUIHandler = null;
	private static boolean s_bIsInitialised = false;
	private static boolean s_bIsConnectedToGameCircle = false;
	private static AmazonGames s_xGamesClient = null;
	private static String s_xCurrentUser = "";
	/**
	 * Product IDs reported as purchased but not yet accepted by AsuraIAPSystem; the newest is on
	 * top.
	 */
	private static Stack<String> s_xPurchaseStack = null;
	/**
	 * Maps each purchase request ID to the product ID it was made for.
	 */
	private static HashMap<String, String> xItemMap = null;

	/// Static Accessor
	public static boolean isInitialised() { return s_bIsInitialised; }
	public static boolean isConnectedToGameCircle() { return s_bIsConnectedToGameCircle; }
	public static final String getCurrentUser() { return s_xCurrentUser; }
	public static void setCurrentUser( String xUserName ) { s_xCurrentUser = xUserName; }
	
	/// Job Handlers
	public static void initialise(boolean bSupportAchievements, boolean bSupportLeaderboards, boolean bSupportCloudSync)
	{
		// The handler is created once, and later initialise calls reuse it.
		if (s_xUIHandler == null)
		{
			s_xUIHandler = new AsuraAmazonUIHandler();
		}
		
		if (s_xUIHandler != null)
		{
			// The initialise message carries the three feature flags under these bundle keys.
			Message xMessage = s_xUIHandler.obtainMessage(AsuraAmazonUIHandler.iMSGID_INITIALISE);
			
			Bundle xInitialisationData = new Bundle();
			xInitialisationData.putBoolean(AsuraAmazonUIHandler.xPARAM_USES_ACHIEVEMENTS, bSupportAchievements);
			xInitialisationData.putBoolean(AsuraAmazonUIHandler.xPARAM_USES_LEADERBOARDS, bSupportLeaderboards);
			xInitialisationData.putBoolean(AsuraAmazonUIHandler.xPARAM_USES_CLOUD_SYNC, bSupportCloudSync);
			xMessage.setData(xInitialisationData);
			
			s_xUIHandler.sendMessage(xMessage);
		}
		
		// A repeated initialise replaces the stack and the map, which drops any pending entries.
		s_xPurchaseStack = new Stack<String>();
		xItemMap = new HashMap<String, String>();
	}
	
	public static void onResume()
	{
		
	}
	
	public static void retrieveProductData(String[] axProductIDs)
	{
		HashSet<String> xSKUSet = new HashSet<String>();
		String xPrefix = Asura.getAppContext().getPackageName() + ".";
		for( String xProduct : axProductIDs )
		{
			// With package "com.example.game" and product "Coins", the SKU is
			// "com.example.game.coins". IDs that differ only in case give one SKU, and the set
			// holds it once.
			String xSKU = xPrefix + xProduct.toLowerCase();
			xSKUSet.add( xSKU );
		}
		
		PurchasingManager.initiateItemDataRequest( xSKUSet );
	}
	
	public static void restorePurchases()
	{
		// Without a stored offset, Offset.BEGINNING asks for purchase updates from the start.
		Offset xOffset = Offset.fromString(AsuraSharedPreferences.getStringValue(getCurrentUser(), xOFFSET, Offset.BEGINNING.toString()));
		PurchasingManager.initiatePurchaseUpdatesRequest(xOffset);
	}
		
	public static void unlockAchievement(String xAchievementID)
	{
		// Unlocking is reported as 100 percent progress.
		updateAchievement( xAchievementID, 100.0f );
	}
	
	public static void updateAchievement(String xAchievementID, float fPercentComplete)
	{
		// Progress is dropped, not queued, while the games service is not connected.
		if( s_bIsConnectedToGameCircle && s_xGamesClient != null )
		{
			s_xGamesClient.getAchievementsClient().updateProgress( xAchievementID, fPercentComplete, createResponseCallback() );
		}
	}
		
	public static void updateScore(String xLeaderboardID, int iScore)
	{
		if( s_bIsConnectedToGameCircle && s_xGamesClient != null )
		{
			s_xGamesClient.getLeaderboardsClient().submitScore(xLeaderboardID, iScore, "");
		}		
	}
	
	public static void makePurchase(String xProductID)
	{
		if (s_xUIHandler != null)
		{
			// Message code 2 carries the product ID in its bundle under "product_id".
			Message xMessage = s_xUIHandler.obtainMessage(2);
			xMessage.what = 2;
			
			Bundle xProductData = new Bundle();
			xProductData.putString("product_id", xProductID);
			xMessage.setData(xProductData);
			
			s_xUIHandler.sendMessage(xMessage);
		}
	}
	
	public static void displayAchievements()
	{

		if (s_xUIHandler != null)
		{
			Message xMessage = s_xUIHandler.obtainMessage(AsuraAmazonUIHandler.iMSGID_DISPLAY_ACHIEVEMENTS);
			s_xUIHandler.sendMessage(xMessage);
		}
	}

	public static void displayLeaderboards()
	{
		// The overlay is shown on the UI thread. The connection is checked there, at the moment it
		// runs.
		Asura.getMainActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() 
			{
				if( s_xGamesClient != null && s_bIsConnectedToGameCircle )
				{
					s_xGamesClient.getLeaderboardsClient().showLeaderboardsOverlay();		
				}
		    } 
		}); 	
	}
	
	static String getProductIDFromAmazonSKU( String xSKU )
	{
		String xPrefix = Asura.getAppContext().getPackageName() + ".";
		// Cuts off the package-name prefix by length alone, so "com.example.game.coins" gives
		// "coins". The result stays lowercase, whatever the case of the ID it was made from.
		return xSKU.substring(xPrefix.length());
	}
	
	static String getProductIDFromRequestID( String xRequestID )
	{
		// A found entry is removed, so each request ID resolves only once. An unknown ID logs and
		// returns an empty string.
		String xProductID = xItemMap.get(xRequestID);
		if( xProductID != null )
		{
			xItemMap.remove(xRequestID);
		}
		else
		{
			Asura.OutputToDebugger.info("Failed to find matching purchase for " + xRequestID );
			xProductID = "";
		}
		
		return xProductID;
	}
	
	public static void onPurchaseRevoked( String xProductID )
	{
		AsuraIAPSystem.processItemRevoked(AsuraLib.getHashID(xProductID.toLowerCase()));
	}
	
	public static void onPurchaseSuccessful( String xProductID )
	{
		// Purchases only pile up here until checkForNewPurchases drains them.
		s_xPurchaseStack.push( xProductID );
	}
	
	public static void checkForNewPurchases()
	{
		if (s_xUIHandler != null)
		{
			// Message code 3 asks for the stack of purchases to be drained.
			Message xMessage = s_xUIHandler.obtainMessage(3);
			xMessage.what = 3;			
			s_xUIHandler.sendMessage(xMessage);
		}
	}
	
	/// Message Handlers
	protected static void initialise_fromMsg(boolean bSupportAchievements, boolean bSupportLeaderboards, boolean bSupportCloudSync)
	{
		Asura.OutputToDebugger.info("Initialising Amazon SDK" + (bSupportAchievements ? " (Uses Achievements)" : "") + (bSupportLeaderboards ? " (Uses Leaderboards)" : "") + (bSupportCloudSync ? " (Uses Cloud Sync)": ""));
		
		// Create Purchase Tracking Observer 
	    PurchasingManager.registerObserver(new AsuraAmazonPurchaseObserver(Asura.getMainActivity()));
	    
	    
		// Each flag adds one feature to the set passed to the client.
		EnumSet<AmazonGamesFeature> xMyGameFeatures = EnumSet.noneOf(AmazonGamesFeature.class);
		if( bSupportAchievements )
		{
			Asura.OutputToDebugger.info("Adding Support for Achievements" );
			xMyGameFeatures.add(AmazonGamesFeature.Achievements);
		}
		
		if( bSupportLeaderboards )
		{
			Asura.OutputToDebugger.info("Adding Support for Leaderboards" );
			xMyGameFeatures.add(AmazonGamesFeature.Leaderboards);
		}
		
		if( bSupportCloudSync )
		{
			Asura.OutputToDebugger.info("Adding Support for Cloud Sync" );
			xMyGameFeatures.add(AmazonGamesFeature.Whispersync);
		}
     
		// The flag is set true only by the onServiceReady callback. Until then, achievements,
		// scores and overlays are skipped.
		s_bIsConnectedToGameCircle = false;
		s_xGamesClient = AmazonGamesClient.initialize(Asura.getMainActivity().getApplication(), createGamesCallbackClass(), xMyGameFeatures );
		s_bIsInitialised = true;

		// Native code is told right after initialize returns, which can come before the service is
		// ready.
		AsuraAmazonAPI.onInitialisationComplete();

	}
	
	protected static void displayAchievements_fromMsg()
	{
		if( s_xGamesClient != null && s_bIsConnectedToGameCircle )
		{
			s_xGamesClient.getAchievementsClient().showAchievementsOverlay();
		}			
	}

	protected static void makePurchase_fromMsg(String xProductID)
	{
		String xSKU = Asura.getAppContext().getPackageName() + "." + xProductID.toLowerCase();
		Asura.OutputToDebugger.info("Initiating purchase request for " + xSKU );
		
		String xRequestID = PurchasingManager.initiatePurchaseRequest(xSKU);
		xItemMap.put(xRequestID, xProductID);
	}
	
	protected static void checkForNewPurchases_fromMsg()
	{
		// Takes purchases newest first. Each is popped only once AsuraIAPSystem accepts its
		// hashed, lowercased ID. The first refusal stops the loop and leaves that item and those
		// below it for a later call.
		boolean bDone = s_xPurchaseStack.isEmpty();
		
		while( !bDone )
		{
			if( AsuraIAPSystem.processItemPurchased( AsuraLib.getHashID( s_xPurchaseStack.peek().toLowerCase() ) ) )
			{
				s_xPurchaseStack.pop();
				bDone = s_xPurchaseStack.isEmpty();
			}
			else
			{
				bDone = true;
			}
		}
	}
	/// Callback Methods
	private static void onGameCircleConnected()
	{
		s_bIsConnectedToGameCircle = true;
		if( s_xGamesClient != null )
		{
			 // Once connected, pop-ups are placed at top centre.
			 s_xGamesClient.setPopUpLocation( PopUpLocation.TOP_CENTER );
		}
	}
	
	private static AmazonGamesCallback createGamesCallbackClass()
	{
		return new AmazonGamesCallback() 
		{
		     @Override
			public void onServiceReady() 
		     {
		    	 onGameCircleConnected();
		     }
		     
		     @Override
			public void onServiceNotReady(AmazonGamesStatus eReason) 
		     {
		         // Statuses not listed log nothing. NOT_AUTHORIZED and NOT_AUTHENTICATED log the
		         // same message.
		         switch (eReason) 
		         {
		              case CANNOT_BIND:
		            	  Asura.OutputToDebugger.error("Could not authorize the GameCircle client.");
		            	  break;
		              case CANNOT_AUTHORIZE:
		            	  Asura.OutputToDebugger.error("Application is not authorized to use GameCircle.");
		            	  break;
		              case NOT_AUTHORIZED:
		            	  Asura.OutputToDebugger.error("Account is not registered.");
		            	  break;
		              case NOT_AUTHENTICATED:
		            	  Asura.OutputToDebugger.error("Account is not registered.");
		            	  break;
		         }
		     }
		};
	}
	
	private static AGResponseCallback<UpdateProgressResponse> createResponseCallback() 
	{
	    return new AGResponseCallback<UpdateProgressResponse>() 
	    {
	    	@Override
			public void onComplete(UpdateProgressResponse result) 
	    	{
		        if( result.isError() ) 
		        {
		            // Something bad happened
		        }
		    }
		};
	}
	
	//// C Native Declarations
	public static native void onInitialisationComplete();

	public static native void onPurchasesRestored(int[] aiPurchases);
	public static native void onFinishedRestoringPurchases();

	public static native void onProductDataReceived(String xProductID, String xPriceString, String xProductName, String xDescription);
	public static native void onFailedToRetrieveProductData();
};
