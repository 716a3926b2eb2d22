package com.velsatia.asura.urbanairship;

import com.velsatia.asura.Asura;
import com.urbanairship.AirshipConfigOptions;
import com.urbanairship.Logger;
import com.urbanairship.UAirship;
import com.urbanairship.push.PushManager;
import com.urbanairship.push.PushPreferences;

public class AsuraUrbanAirship
{
	public static final void onCreate( boolean bUseDevelopmentKey )
	{
		try {
			// Load the default Airship options
			AirshipConfigOptions xUAOptions = AirshipConfigOptions.loadDefaultOptions( Asura.getApplication() );
			xUAOptions.iapEnabled = false;								// disable in-app purchases
	        // Inverts the flag: passing true for the development key sets inProduction to false.
	        xUAOptions.inProduction = !bUseDevelopmentKey;

	        // Take off and init
	        UAirship.takeOff( Asura.getApplication(), xUAOptions );		// take off in the android application context
	        
	        // Enable push manager
	        PushManager.enablePush();
	        
	        // Display the APID
	        PushPreferences xPrefs = PushManager.shared().getPreferences();
	        com.urbanairship.Logger.info( "My Application onCreate - App APID: " + xPrefs.getPushId() );
		}
		catch(Exception e)
		{
			// Any failure in setup is only logged, so startup continues without push.
			Asura.OutputToDebugger.error( "AsuraUrbanAirship.onCreate(): take-off failed!!!" );
		}
	}
}
