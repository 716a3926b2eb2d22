/*
 * Wraps a Google Play billing service in a single static instance that native code drives through
 * static calls. initialise builds the instance, which registers its purchase observer, gives the
 * service the main activity as its context and asks whether billing is available; a true answer
 * calls the native onConnected. Purchases and transaction restores reach the service only while
 * billing is available, and flags mark a purchase or restore in progress until the observer's
 * callbacks clear them. A stored preference records a successful restore, so later restore calls
 * go straight to the native onTransactionsRestored. onStart and onStop register and unregister the
 * observer, and shutdown unbinds the service and drops the instance.
 */
package com.velsatia.asura.googleplay.billing;

import android.app.Activity;
import android.os.Handler;

import com.velsatia.asura.Asura;
import com.velsatia.asura.AsuraSharedPreferences;
import com.velsatia.asura.googleplay.AsuraGooglePlayConsts;

public class AsuraGooglePlayBilling
{
	static final boolean	s_bEnableDebugOutput = false;

	/**
	 * Preference key that, once true, stops restoreTransactions from asking the server again.
	 */
	static final String		szPREF_TRANSACTIONS_RESTORED = "AreTransactionsRestored";

	private static AsuraGooglePlayBilling    s_xThis = null;
	private static boolean					 s_bPurchaseInProgress = false;

	private boolean							m_bIsBillingAvailable		= false;
	private boolean							m_bIsRestoringTransactions	= false;
	/**
	 * Created on the thread that constructs the instance and handed to the observer.
	 */
	private Handler							m_xHandler					= new Handler();
	private ProjectPurchaseObserver			m_xPurchaseObserver;
	private AsuraGooglePlayBillingService   m_xBillingService;

	private class ProjectPurchaseObserver extends AsuraGooglePlayPurchaseObserver
	{
		public ProjectPurchaseObserver( Activity activity, Handler xHandler )
		{
			super( activity, xHandler );
		}

		@Override
		public void onBillingAvailable( boolean bIsAvailable )
		{
			Asura.OutputToDebugger.info( "IAP - Billing is " + ((bIsAvailable == true) ? "" : "not ") + "available." );

			setBillingAvailable( bIsAvailable );
		}

		@Override
		public void onPurchaseStateChange( AsuraGooglePlayConsts.PurchaseState ePurchaseState, String szNotificationID, String szProductID )
		{
			Asura.OutputToDebugger.info( "IAP - Purchase state change on item: " + szProductID + " (State: " + ePurchaseState + ", ID: " + szNotificationID + ")" );

			// Any state change ends the in-progress purchase, whatever the new state is.
			s_bPurchaseInProgress = false;
		}

		@Override
		public void onRequestPurchaseResponse( AsuraGooglePlayBillingService.RequestPurchase request, AsuraGooglePlayConsts.ResponseCode responseCode )
		{
			Asura.OutputToDebugger.info( "IAP - " + request.m_szProductId + ": " + responseCode.toString() );
				
			if( responseCode == AsuraGooglePlayConsts.ResponseCode.RESULT_OK )
			{
				Asura.OutputToDebugger.info( "IAP - Purchase was successfully sent to server" );
			}
			else if( responseCode == AsuraGooglePlayConsts.ResponseCode.RESULT_USER_CANCELED )
			{
				Asura.OutputToDebugger.info( "IAP - User canceled purchase" );
			}
			else
			{
				Asura.OutputToDebugger.info( "IAP - Purchase failed" );
			}
			
			// Every response code, RESULT_OK included, clears the flag, so isPurchaseInProgress
			// turns false once the request reaches the server, even before the purchase state
			// changes.
			s_bPurchaseInProgress = false;
		}
		
		@Override
		public void onRestoreTransactionsResponse( AsuraGooglePlayBillingService.RestoreTransactions xRequest, AsuraGooglePlayConsts.ResponseCode eResponseCode )
		{
	        if( eResponseCode == AsuraGooglePlayConsts.ResponseCode.RESULT_OK )
			{
				Asura.OutputToDebugger.info( "IAP - Completed RestoreTransactions request" );
				
				// Only a successful restore sets the preference, so after an error the next
				// restoreTransactions call asks the server again; both paths still finish the
				// restore.
				AsuraSharedPreferences.setBooleanValue( szPREF_TRANSACTIONS_RESTORED, true );
			}
			else
			{
				Asura.OutputToDebugger.info( "IAP - RestoreTransactions error: " + eResponseCode.toString() );
			}

			onRestoreTransactionsComplete();
		}
	}

	public static void initialise()
	{
		Asura.OutputToDebugger.info( "IAP - Initialising Asura Billing class." );

		// A second call keeps the existing instance and only logs an error.
		if( s_xThis != null )
		{
			Asura.OutputToDebugger.error( "IAP - Instance of the Asura Billing Singleton already exists." );
		}
		else
		{
			s_xThis = new AsuraGooglePlayBilling( Asura.getMainActivity() );
		}
	}

	public static void shutdown()
	{
		if( s_xThis != null )
		{
			Asura.OutputToDebugger.info( "IAP - Shutting down Asura Billing class." );

			s_xThis.unbindFromService();
			s_xThis = null;
		}
	}

	public static void onStart()
	{
		registerResponseHandler();
	}

	public static void onStop()
	{
		unregisterResponseHandler();
	}

	public static void onDestroy()
	{
		shutdown();
	}

	private static void setBillingAvailable( boolean bIsAvailable )
	{
		if( s_xThis != null )
		{
			s_xThis.m_bIsBillingAvailable = bIsAvailable;

			// Only a true result calls the native onConnected; false just updates the flag.
			if( s_xThis.m_bIsBillingAvailable == true )
			{
				onConnected();
			}
		}
	}

	public static boolean isBillingAvailable()
	{
		return (s_xThis != null) ? s_xThis.m_bIsBillingAvailable : false;
	}
	
	public static boolean isRestoringTransactions()
	{
		return (s_xThis != null) ? s_xThis.m_bIsRestoringTransactions : false;
	}
	
	public static boolean isPurchaseInProgress()
	{
		return s_bPurchaseInProgress;
	}
	
	public static void makePurchase( String xProductID )
	{
		// The ID is lower-cased before it is sent, so Gold and gold request the same item.
		String xProductID_LC = xProductID.toLowerCase();

		Asura.OutputToDebugger.info( "IAP - Making Purchase for " + xProductID_LC );

		if( isBillingAvailable() )
		{
			Asura.OutputToDebugger.info( "IAP -   Billing is Valid" );

			if( !s_xThis.m_xBillingService.requestPurchase( xProductID_LC ) )
			{
				Asura.OutputToDebugger.error( "IAP -   Failed to start billing sequence for " + xProductID_LC );
			}
			else
			{
				Asura.OutputToDebugger.info( "IAP -   Purchase now in progress." );
					
				// Set only when the service accepted the request, and cleared by the observer's
				// response callbacks.
				s_bPurchaseInProgress = true;
			}
		}
		else
		{
			Asura.OutputToDebugger.info( "IAP -   Billing Service not available" );
		}
	}
	
	public static void restoreTransactions()
	{
		 //Check for transaction restore flag
		 if( AsuraSharedPreferences.getBooleanValue( szPREF_TRANSACTIONS_RESTORED, false ))
		 {
		     //Already restored transactions
		     Asura.OutputToDebugger.info( "IAP - Transactions already restored." );
		     onRestoreTransactionsComplete();
		 }
		 else
		 {
			 Asura.OutputToDebugger.info( "IAP - Restoring Transactions" );
				
			 // When billing is unavailable, nothing is requested and onRestoreTransactionsComplete
			 // is not called, so native code gets no onTransactionsRestored for this call.
			 if( isBillingAvailable())
			 {
				 if( !s_xThis.m_xBillingService.restoreTransactions() )
				 {
					 Asura.OutputToDebugger.error( "IAP - Failed to start transaction restore sequence." );
					 onRestoreTransactionsComplete();
				 }
				 else 
				 {
					 Asura.OutputToDebugger.info( "IAP - Restoration of transactions is now in progress." );
					 s_xThis.m_bIsRestoringTransactions = true;
				 }
			 }
		 }
	}
	
	public static void onRestoreTransactionsComplete()
	{
		Asura.OutputToDebugger.info( "Transaction Restoration Complete" );	
		
		// s_xThis is read without a null check, so this must only run between initialise and
		// shutdown.
		s_xThis.m_bIsRestoringTransactions = false;
		
		onTransactionsRestored();
	}
			
	public static void confirmPurchase( String szNotifyID )
	{
		Asura.OutputToDebugger.info( "IAP - confirmPurchase: Confirming purchase for " + szNotifyID );

		if( s_xThis != null )
		{
			if( !s_xThis.m_xBillingService.confirmNotification( szNotifyID ) )
			{
				Asura.OutputToDebugger.error( "IAP - Failed to send purchase confirmation for " + szNotifyID );
			}
		}
	}

	private static void registerResponseHandler()
	{
		Asura.OutputToDebugger.info( "IAP - Registering Billing Response Handler" );
			
		if( s_xThis != null )
		{
			AsuraGooglePlayBillingResponseHandler.register( s_xThis.m_xPurchaseObserver );
		}
		else
		{
			Asura.OutputToDebugger.info( "IAP -   Billing class not initialised!" );
		}
	}

	private static void unregisterResponseHandler()
	{
		Asura.OutputToDebugger.info( "Deregistering Billing Response Handler" );
			
		if( s_xThis != null )
		{
			AsuraGooglePlayBillingResponseHandler.unregister( s_xThis.m_xPurchaseObserver );
		}
		else
		{
			Asura.OutputToDebugger.info( "IAP -   Billing class not initialised!" );
		}
	}

	/**
	 * The observer is registered before the service is created, so it is already in place when
	 * checkBillingAvailable runs.
	 */
	private AsuraGooglePlayBilling( Activity xActivity )
	{
		// Create the purchase observer
		m_xPurchaseObserver = new ProjectPurchaseObserver( xActivity, m_xHandler );

		// Create the billing service
		AsuraGooglePlayBillingResponseHandler.register( m_xPurchaseObserver );
		m_xBillingService = new AsuraGooglePlayBillingService();
		m_xBillingService.setContext( xActivity );
		
		// Query access
		m_xBillingService.checkBillingAvailable();
	}

	public void unbindFromService()
	{
		m_xBillingService.unbind();
	}

    /**
     * These are implemented in native code, and a native library must provide them before they are
     * called, or the call throws UnsatisfiedLinkError.
     */
    protected static native void onConnected();
    protected static native void onTransactionsRestored();
	public static native void onPurchaseRestored( int iPurchaseID );
}
