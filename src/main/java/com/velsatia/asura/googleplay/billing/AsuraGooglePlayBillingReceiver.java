/*
 * Receives Google Play billing broadcasts and forwards each one to AsuraGooglePlayBillingService
 * as a new explicit intent that carries only the extras its action needs. A purchase-state change
 * carries the signed data and signature. A notification becomes a custom GET_PURCHASE_INFORMATION
 * request that holds the notification ID. A response code carries the request ID and the code. Any
 * other action is logged, and no service is started.
 */
package com.velsatia.asura.googleplay.billing;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.velsatia.asura.Asura;
import com.velsatia.asura.googleplay.AsuraGooglePlayConsts;

public class AsuraGooglePlayBillingReceiver extends BroadcastReceiver
{
	@Override
	public void onReceive(Context xContext, Intent xIntent)
	{
		String szAction = xIntent.getAction();
		
		Intent xNewIntent = null;
		
		if( "com.android.vending.billing.PURCHASE_STATE_CHANGED".equals( szAction ) )
		{
			Asura.OutputToDebugger.info( "BillingReceiver - Purchase State Changed received." );
			
			xNewIntent = new Intent( "com.android.vending.billing.PURCHASE_STATE_CHANGED" );
			
			// setClass makes the intent explicit, so only AsuraGooglePlayBillingService receives
			// it.
			xNewIntent.setClass( xContext, AsuraGooglePlayBillingService.class );
			
			xNewIntent.putExtra( "inapp_signed_data", xIntent.getStringExtra( "inapp_signed_data" ) );
			xNewIntent.putExtra( "inapp_signature", xIntent.getStringExtra( "inapp_signature" ) );
		}
		else if( "com.android.vending.billing.IN_APP_NOTIFY".equals( szAction ) )
		{
			String szNotifyID = xIntent.getStringExtra( "notification_id" );
			
			Asura.OutputToDebugger.info( "BillingReceiver - Notification received for transaction: " + szNotifyID );
			
			// Launch a custom intent
			xNewIntent = new Intent( "com.velsatia.asura.GET_PURCHASE_INFORMATION" );
			
			xNewIntent.setClass( xContext, AsuraGooglePlayBillingService.class );

			xNewIntent.putExtra( "notification_id", szNotifyID );
		}
		else if( "com.android.vending.billing.RESPONSE_CODE".equals( szAction ) )
		{
			Asura.OutputToDebugger.info( "BillingReceiver - Response Code received." );
			
			// Create a custom intent to contain purchase response information
			xNewIntent = new Intent( "com.android.vending.billing.RESPONSE_CODE" );
			
			xNewIntent.setClass( xContext, AsuraGooglePlayBillingService.class );
				
			// Missing extras default to -1 for the request ID and to the ordinal of RESULT_ERROR
			// for the code, so an incomplete broadcast reads as an error.
			xNewIntent.putExtra( "request_id", xIntent.getLongExtra( "request_id", -1 ) );
			xNewIntent.putExtra( "response_code", xIntent.getIntExtra( "response_code", AsuraGooglePlayConsts.ResponseCode.RESULT_ERROR.ordinal() ) );
		}
		else
		{
			Asura.OutputToDebugger.info( "BillingReceiver - Unexpected action: " + szAction );
		}
		
		if( xNewIntent != null )
		{
			Asura.OutputToDebugger.info( "BillingReceiver -   Starting Billing service with " + xNewIntent );
			
			xContext.startService( xNewIntent );
		}
	}
}
