/*
 * Runs Amazon API work on the main activity's looper thread. Callers post a message whose what
 * field picks the action and whose Bundle carries the parameters; handleMessage unpacks them and
 * calls the matching _fromMsg method of AsuraAmazonAPI.
 */
package com.velsatia.asura.amazon;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.velsatia.asura.Asura;

class AsuraAmazonUIHandler extends Handler
{
	public static final int	iMSGID_INITIALISE				= 0;
	public static final int	iMSGID_DISPLAY_ACHIEVEMENTS		= 1;
	public static final int	iMSGID_MAKE_PURCHASE			= 2;
	public static final int	iMSGID_CHECK_FOR_NEW_PURCHASES	= 3;

	public static final String	xPARAM_USES_ACHIEVEMENTS	= "uses_achievements";
	public static final String	xPARAM_USES_LEADERBOARDS	= "uses_leaderboards";
	public static final String	xPARAM_USES_CLOUD_SYNC		= "uses_cloud_sync";

	public static final String	xPARAM_PRODUCT_ID			= "product_id";
	
	public AsuraAmazonUIHandler()
	{
		// Binding to the main looper makes every message run on that thread, whichever thread
		// posted it. The main activity must already exist when the handler is built.
		super( Asura.getMainActivity().getMainLooper() );
	}

	@Override
	public void handleMessage( final Message xMsg )
	{
		// Missing keys read as false or null, so an initialise message without flags passes false
		// for all three features.
		final Bundle    xData = xMsg.getData();

	    // An unknown message ID does nothing here and only reaches the base handler.
	    switch( xMsg.what )
	    {
	        case( iMSGID_INITIALISE ):
	        	final boolean   bUsesAchievements 	= xData.getBoolean( xPARAM_USES_ACHIEVEMENTS );
		        final boolean   bUsesLeaderboards	= xData.getBoolean( xPARAM_USES_LEADERBOARDS );
		        final boolean   bUsesCloudSync		= xData.getBoolean( xPARAM_USES_CLOUD_SYNC );
		        
		        AsuraAmazonAPI.initialise_fromMsg( bUsesAchievements, bUsesLeaderboards, bUsesCloudSync );
		        break;
	        	
	        case( iMSGID_DISPLAY_ACHIEVEMENTS ):
	        	AsuraAmazonAPI.displayAchievements_fromMsg();
	        	break;
	        	
	        case( iMSGID_MAKE_PURCHASE ):
	        	final String    xProductID = xData.getString( xPARAM_PRODUCT_ID );

	        	AsuraAmazonAPI.makePurchase_fromMsg( xProductID );
	        	break;    
	        	
	        case( iMSGID_CHECK_FOR_NEW_PURCHASES ):
	        	AsuraAmazonAPI.checkForNewPurchases_fromMsg();
	        	break;
	    }
		
		super.handleMessage( xMsg );
	}
}
