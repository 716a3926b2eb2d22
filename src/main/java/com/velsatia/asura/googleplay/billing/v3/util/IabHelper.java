/*
 * Wraps the version 3 in-app billing service. startSetup binds and checks support, and every other
 * call uses the bound service, so those calls must come after setup connects or m_xService is
 * null. A purchase is a two-step exchange: launchPurchaseFlow stores a request code and listener,
 * and handleActivityResult matches the returned code, verifies the data and clears the listener.
 * Inventory queries and consumption each run on a new thread and post their listener call to the
 * main looper. dispose unbinds and drops the service and any pending purchase listener.
 */
package com.velsatia.asura.googleplay.billing.v3.util;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;

import com.android.vending.billing.IInAppBillingService;
import com.velsatia.asura.Asura;
import com.velsatia.asura.googleplay.billing.AsuraGooglePlaySecurity;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;

/**
 * Talks to Google Play's in-app billing service (version 3): binds to it, launches the store's
 * purchase screen, reads the user's purchases and the product listings, and consumes purchases.
 * Every purchase's signature is checked against the app's public key; an unsigned or badly signed
 * one is refused. Queries and consumption run on their own thread and report on the main thread.
 */
public class IabHelper
{
    /**
     * The service's own codes are 0 and up; the negative IABHELPER codes are this class's own
     * failures. Both kinds share IabResult's response field without clashing.
     */
    public static final int BILLING_RESPONSE_RESULT_OK = 0;
    public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;
    public static final int IABHELPER_REMOTE_EXCEPTION = -1001;
    public static final int IABHELPER_BAD_RESPONSE = -1002;
    public static final int IABHELPER_VERIFICATION_FAILED = -1003;
    public static final int IABHELPER_SEND_INTENT_FAILED = -1004;
    public static final int IABHELPER_USER_CANCELLED = -1005;

    /**
     * Every call asks for API version 3 and for in-app items only.
     */
    private static final int iAPI_VERSION = 3;
    private static final String szITEM_TYPE_INAPP = "inapp";
    private static final String szRESPONSE_CODE = "RESPONSE_CODE";
    private static final String szPURCHASE_DATA = "INAPP_PURCHASE_DATA";
    private static final String szSIGNATURE = "INAPP_DATA_SIGNATURE";

    public interface OnIabSetupFinishedListener
    {
        void onIabSetupFinished( IabResult xResult );
    }

    public interface OnIabPurchaseFinishedListener
    {
        void onIabPurchaseFinished( IabResult xResult, Purchase xPurchase );
    }

    public interface QueryInventoryFinishedListener
    {
        void onQueryInventoryFinished( IabResult xResult, Inventory xInventory );
    }

    public interface OnConsumeFinishedListener
    {
        void onConsumeFinished( Purchase xPurchase, IabResult xResult );
    }

    public interface OnConsumeMultiFinishedListener
    {
        void onConsumeMultiFinished( List<Purchase> xPurchases, List<IabResult> xResults );
    }

    private final Context m_xContext;
    private final String m_szPublicKey;
    /**
     * Bound to the main looper whatever thread builds the helper, so async results always reach
     * listeners on the main thread.
     */
    private final Handler m_xMainHandler = new Handler( Looper.getMainLooper() );
    /**
     * Null until onServiceConnected, and null again after a disconnect or dispose.
     */
    private IInAppBillingService m_xService = null;
    private ServiceConnection m_xConnection = null;

    /**
     * The request code and listener of the one purchase flow in progress. A new launch overwrites
     * both.
     */
    private int m_iRequestCode;
    private OnIabPurchaseFinishedListener m_xPurchaseListener = null;

    public IabHelper( Context xContext, String szBase64PublicKey )
    {
        // The application context outlives any activity, so the binding made through it is not
        // tied to one.
        m_xContext = xContext.getApplicationContext();
        m_szPublicKey = szBase64PublicKey;
    }

    /**
     * Binds to the billing service and checks that it supports in-app products. The listener
     * hears a failure when no billing service answers.
     */
    public void startSetup( final OnIabSetupFinishedListener xListener )
    {
        m_xConnection = new ServiceConnection()
        {
            @Override
            public void onServiceConnected( ComponentName xName, IBinder xBinder )
            {
                m_xService = IInAppBillingService.Stub.asInterface( xBinder );
                // Starts as unavailable, so a null binder reports billing unavailable without
                // calling the service.
                int iResponse = BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE;
                try
                {
                    if ( m_xService != null )
                    {
                        iResponse = m_xService.isBillingSupported( iAPI_VERSION, m_xContext.getPackageName(), szITEM_TYPE_INAPP );
                    }
                }
                catch ( RemoteException e )
                {
                    iResponse = IABHELPER_REMOTE_EXCEPTION;
                }
                // The listener hears the outcome only once the connection is made, because binding
                // itself is asynchronous.
                xListener.onIabSetupFinished( new IabResult( iResponse, iResponse == BILLING_RESPONSE_RESULT_OK ? "Setup successful." : "Billing is not available." ) );
            }

            @Override
            public void onServiceDisconnected( ComponentName xName )
            {
                m_xService = null;
            }
        };

        Intent xIntent = new Intent( "com.android.vending.billing.InAppBillingService.BIND" );
        xIntent.setPackage( "com.android.vending" );
        // When bindService refuses, no connection will ever come. The failure is therefore
        // reported at once, and the connection is dropped so dispose does not unbind it.
        if ( !m_xContext.bindService( xIntent, m_xConnection, Context.BIND_AUTO_CREATE ) )
        {
            m_xConnection = null;
            xListener.onIabSetupFinished( new IabResult( BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, "Billing service unavailable on device." ) );
        }
    }

    public void dispose()
    {
        // Only a connection that bindService accepted is unbound, since startSetup nulls one that
        // was refused.
        if ( m_xConnection != null )
        {
            m_xContext.unbindService( m_xConnection );
        }
        m_xConnection = null;
        m_xService = null;
        // A purchase result arriving after dispose is then not handled.
        m_xPurchaseListener = null;
    }

    /**
     * Opens the store's purchase screen for the SKU. Its result must be handed to
     * handleActivityResult with the same request code.
     */
    public void launchPurchaseFlow( Activity xActivity, String szSKU, int iRequestCode, OnIabPurchaseFinishedListener xListener )
    {
        try
        {
            // Needs the service bound by startSetup; m_xService is null before it connects.
            Bundle xBuyIntent = m_xService.getBuyIntent( iAPI_VERSION, m_xContext.getPackageName(), szSKU, szITEM_TYPE_INAPP, "" );
            int iResponse = xBuyIntent.getInt( szRESPONSE_CODE );
            // A non-zero code ends the flow at once: the listener gets that code, and no request
            // code or listener is stored.
            if ( iResponse != BILLING_RESPONSE_RESULT_OK )
            {
                xListener.onIabPurchaseFinished( new IabResult( iResponse, "Unable to buy item" ), null );
                return;
            }
            PendingIntent xPendingIntent = xBuyIntent.getParcelable( "BUY_INTENT" );
            // Stored only once a buy intent exists, so handleActivityResult recognises only
            // results of a flow that actually started.
            m_iRequestCode = iRequestCode;
            m_xPurchaseListener = xListener;
            xActivity.startIntentSenderForResult( xPendingIntent.getIntentSender(), iRequestCode, new Intent(), 0, 0, 0 );
        }
        catch ( IntentSender.SendIntentException e )
        {
            xListener.onIabPurchaseFinished( new IabResult( IABHELPER_SEND_INTENT_FAILED, "Failed to send intent." ), null );
        }
        catch ( RemoteException e )
        {
            xListener.onIabPurchaseFinished( new IabResult( IABHELPER_REMOTE_EXCEPTION, "Remote exception while starting purchase flow" ), null );
        }
    }

    /**
     * Ends the purchase flow with the store screen's result. Returns false when the request code is
     * not the purchase flow's.
     */
    public boolean handleActivityResult( int iRequestCode, int iResultCode, Intent xData )
    {
        // Both tests matter. The code must match, and a listener must still be pending, so a
        // second result with the same code, after the first has been handled, returns false.
        if ( iRequestCode != m_iRequestCode || m_xPurchaseListener == null )
        {
            return false;
        }
        OnIabPurchaseFinishedListener xListener = m_xPurchaseListener;
        // Cleared before any listener call, so each flow ends exactly once, even if the listener
        // starts another flow.
        m_xPurchaseListener = null;

        if ( xData == null )
        {
            xListener.onIabPurchaseFinished( new IabResult( IABHELPER_BAD_RESPONSE, "Null data in IAB result" ), null );
        }
        else if ( iResultCode == Activity.RESULT_CANCELED )
        {
            xListener.onIabPurchaseFinished( new IabResult( IABHELPER_USER_CANCELLED, "User canceled." ), null );
        }
        else if ( xData.getIntExtra( szRESPONSE_CODE, BILLING_RESPONSE_RESULT_OK ) != BILLING_RESPONSE_RESULT_OK )
        {
            xListener.onIabPurchaseFinished( new IabResult( xData.getIntExtra( szRESPONSE_CODE, 0 ), "Problem purchasing item." ), null );
        }
        else
        {
            String szData = xData.getStringExtra( szPURCHASE_DATA );
            // Success needs both the data and a signature that verifies. Otherwise the listener
            // hears that verification failed, even when the store reported OK.
            Purchase xPurchase = verifiedPurchase( szData, xData.getStringExtra( szSIGNATURE ) );
            if ( xPurchase == null )
            {
                xListener.onIabPurchaseFinished( new IabResult( IABHELPER_VERIFICATION_FAILED, "Signature verification failed." ), null );
            }
            else
            {
                xListener.onIabPurchaseFinished( new IabResult( BILLING_RESPONSE_RESULT_OK, "Success" ), xPurchase );
            }
        }
        return true;
    }

    /**
     * The purchase in the data, or null when the data is missing or its signature does not verify
     * against the app's key.
     */
    private Purchase verifiedPurchase( String szData, String szSignature )
    {
        try
        {
            // Null data or a null signature returns null without touching the key.
            if ( szData != null && szSignature != null
                 && AsuraGooglePlaySecurity.verify( AsuraGooglePlaySecurity.generatePublicKey( m_szPublicKey ), szData, szSignature ) )
            {
                return new Purchase( szData );
            }
        }
        catch ( IllegalArgumentException e )
        {
            Asura.OutputToDebugger.error( "In-app billing: the public key is not valid." );
        }
        catch ( JSONException e )
        {
            Asura.OutputToDebugger.error( "In-app billing: bad purchase data " + szData );
        }
        return null;
    }

    /**
     * Reads the user's verified purchases and, when asked, the listings of the given SKUs.
     */
    public void queryInventoryAsync( final boolean bQuerySkuDetails, final List<String> xSKUs, final QueryInventoryFinishedListener xListener )
    {
        // Copied so the caller's list can change while the thread runs.
        final ArrayList<String> xSKUList = new ArrayList<String>( xSKUs );
        new Thread( new Runnable()
        {
            @Override
            public void run()
            {
                final Inventory xInventory = new Inventory();
                int iResponse;
                try
                {
                    iResponse = queryPurchases( xInventory );
                    // Listings are fetched only when the purchase query succeeded, so the listener
                    // sees the failed purchase query's code rather than a later one.
                    if ( iResponse == BILLING_RESPONSE_RESULT_OK && bQuerySkuDetails )
                    {
                        iResponse = querySkuDetails( xSKUList, xInventory );
                    }
                }
                catch ( RemoteException e )
                {
                    iResponse = IABHELPER_REMOTE_EXCEPTION;
                }
                catch ( JSONException e )
                {
                    iResponse = IABHELPER_BAD_RESPONSE;
                }
                // The inventory is delivered even on failure, holding whatever was read before the
                // error.
                final IabResult xResult = new IabResult( iResponse, iResponse == BILLING_RESPONSE_RESULT_OK ? "Inventory refreshed." : "Error refreshing inventory." );
                m_xMainHandler.post( new Runnable()
                {
                    @Override
                    public void run()
                    {
                        xListener.onQueryInventoryFinished( xResult, xInventory );
                    }
                } );
            }
        } ).start();
    }

    private int queryPurchases( Inventory xInventory ) throws RemoteException, JSONException
    {
        String szContinuation = null;
        // getPurchases returns its results in pages. Each response may carry a continuation token,
        // which is passed to the next call until none comes back; a null token asks for the first
        // page.
        do
        {
            Bundle xOwned = m_xService.getPurchases( iAPI_VERSION, m_xContext.getPackageName(), szITEM_TYPE_INAPP, szContinuation );
            int iResponse = xOwned.getInt( szRESPONSE_CODE );
            if ( iResponse != BILLING_RESPONSE_RESULT_OK )
            {
                return iResponse;
            }
            ArrayList<String> xData = xOwned.getStringArrayList( "INAPP_PURCHASE_DATA_LIST" );
            ArrayList<String> xSignatures = xOwned.getStringArrayList( "INAPP_DATA_SIGNATURE_LIST" );
            // The data and signature lists are paired by index. A purchase that fails verification
            // is logged and left out, without failing the query.
            for ( int i = 0; i < xData.size(); i++ )
            {
                Purchase xPurchase = verifiedPurchase( xData.get( i ), xSignatures.get( i ) );
                if ( xPurchase != null )
                {
                    // Keyed by SKU, so a purchase on a later page with the same SKU replaces an
                    // earlier one.
                    xInventory.m_xPurchases.put( xPurchase.getSku(), xPurchase );
                }
                else
                {
                    Asura.OutputToDebugger.warn( "In-app billing: purchase signature does not verify: " + xData.get( i ) );
                }
            }
            szContinuation = xOwned.getString( "INAPP_CONTINUATION_TOKEN" );
        }
        while ( szContinuation != null );
        return BILLING_RESPONSE_RESULT_OK;
    }

    private int querySkuDetails( ArrayList<String> xSKUs, Inventory xInventory ) throws RemoteException, JSONException
    {
        Bundle xQuery = new Bundle();
        xQuery.putStringArrayList( "ITEM_ID_LIST", xSKUs );
        Bundle xDetails = m_xService.getSkuDetails( iAPI_VERSION, m_xContext.getPackageName(), szITEM_TYPE_INAPP, xQuery );
        int iResponse = xDetails.getInt( szRESPONSE_CODE );
        if ( iResponse == BILLING_RESPONSE_RESULT_OK )
        {
            // Each JSON listing becomes a SkuDetails keyed by its SKU. A parse error is thrown out
            // to queryInventoryAsync and reported there as a bad response.
            for ( String szJSON : xDetails.getStringArrayList( "DETAILS_LIST" ) )
            {
                SkuDetails xSkuDetails = new SkuDetails( szJSON );
                xInventory.m_xDetails.put( xSkuDetails.m_szSKU, xSkuDetails );
            }
        }
        // The service's code is returned as it came; a non-zero code leaves m_xDetails empty.
        return iResponse;
    }

    private IabResult consume( Purchase xPurchase )
    {
        try
        {
            // A purchase is consumed by its token, and consumePurchase returns the response code
            // directly rather than in a Bundle.
            int iResponse = m_xService.consumePurchase( iAPI_VERSION, m_xContext.getPackageName(), xPurchase.getToken() );
            return new IabResult( iResponse, iResponse == BILLING_RESPONSE_RESULT_OK ? "Successful consume of sku " + xPurchase.getSku() : "Error consuming sku " + xPurchase.getSku() );
        }
        catch ( RemoteException e )
        {
            // A RemoteException becomes a result instead of escaping, so the multi-purchase loop
            // carries on with the next purchase.
            return new IabResult( IABHELPER_REMOTE_EXCEPTION, "Remote exception while consuming " + xPurchase.getSku() );
        }
    }

    public void consumeAsync( final Purchase xPurchase, final OnConsumeFinishedListener xListener )
    {
        new Thread( new Runnable()
        {
            @Override
            public void run()
            {
                // The binder call runs on this new thread; only the listener call is posted to the
                // main thread.
                final IabResult xResult = consume( xPurchase );
                m_xMainHandler.post( new Runnable()
                {
                    @Override
                    public void run()
                    {
                        xListener.onConsumeFinished( xPurchase, xResult );
                    }
                } );
            }
        } ).start();
    }

    public void consumeAsync( final List<Purchase> xPurchases, final OnConsumeMultiFinishedListener xListener )
    {
        // Copied before the thread starts. Results are added in the same order, so xResults.get(i)
        // belongs to xList.get(i).
        final List<Purchase> xList = new ArrayList<Purchase>( xPurchases );
        new Thread( new Runnable()
        {
            @Override
            public void run()
            {
                final List<IabResult> xResults = new ArrayList<IabResult>();
                for ( Purchase xPurchase : xList )
                {
                    xResults.add( consume( xPurchase ) );
                }
                m_xMainHandler.post( new Runnable()
                {
                    @Override
                    public void run()
                    {
                        // The listener receives the copy, not the caller's list.
                        xListener.onConsumeMultiFinished( xList, xResults );
                    }
                } );
            }
        } ).start();
    }
}
