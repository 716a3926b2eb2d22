/*
 * Sends billing requests to the market's billing service. Each request binds on demand, waits in a
 * queue until onServiceConnected, then sends a Bundle naming its method and records the request id
 * the market returns. When a RESPONSE_CODE broadcast arrives, onStartCommand looks that id up,
 * removes it and lets the request pass the code on. Purchase-state broadcasts are verified,
 * forwarded to AsuraGooglePlayBillingResponseHandler, and their notifications confirmed with a
 * further request. The binder, the queue and the sent map are static, so every instance shares one
 * connection and one set of requests, including one made with new and given a context through
 * setContext.
 */
package com.velsatia.asura.googleplay.billing;

import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;

import com.android.vending.billing.IMarketBillingService;
import com.velsatia.asura.Asura;
import com.velsatia.asura.googleplay.AsuraGooglePlayConsts;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;

/**
 * Talks to the market's billing service. Requests wait until the service is bound, then run; the
 * market answers each with a RESPONSE_CODE broadcast for its request id, which
 * AsuraGooglePlayBillingReceiver hands back here with the market's other two broadcasts: a
 * notification to fetch purchase information for, and signed purchase data.
 */
public class AsuraGooglePlayBillingService extends Service implements ServiceConnection
{
    /**
     * Null whenever there is no connection: before binding, after a disconnect, after unbind, and
     * after a RemoteException.
     */
    private static IMarketBillingService s_xService = null;
    /**
     * Requests made while there was no binder wait here, oldest first, until onServiceConnected
     * runs them.
     */
    private static final LinkedList<BillingRequest> s_xPendingRequests = new LinkedList<BillingRequest>();
    /**
     * Keyed by the request id the market returned, so a later RESPONSE_CODE broadcast can be
     * matched to its request. An entry leaves only when its response arrives.
     */
    private static final HashMap<Long, BillingRequest> s_xSentRequests = new HashMap<Long, BillingRequest>();

    abstract class BillingRequest
    {
        /** Runs now when bound, else binds and runs once the service connects. */
        boolean runRequest()
        {
            // Returns true when the request was sent, or when it was queued after a successful
            // bind. It returns false only when there is no connection and binding failed. True
            // therefore does not mean the market has answered.
            if ( runIfConnected() )
            {
                return true;
            }
            if ( bindToMarketBillingService() )
            {
                s_xPendingRequests.add( this );
                return true;
            }
            return false;
        }

        boolean runIfConnected()
        {
            if ( s_xService == null )
            {
                return false;
            }
            try
            {
                long lRequestID = run();
                // Only ids of 0 or more are stored. A request whose run returns a negative id is
                // never matched to a later response.
                if ( lRequestID >= 0 )
                {
                    s_xSentRequests.put( lRequestID, this );
                }
                // True even when no id was stored, because the request did reach the service.
                return true;
            }
            catch ( RemoteException e )
            {
                Asura.OutputToDebugger.error( "IAP - Remote billing service crashed", e );
                // Clearing the binder makes later requests bind again. This request is not
                // retried, and in onServiceConnected its false return stops the queue with this
                // request still at the head.
                s_xService = null;
                return false;
            }
        }

        protected Bundle makeRequestBundle( String szMethod )
        {
            Bundle xRequest = new Bundle();
            xRequest.putString( AsuraGooglePlayConsts.s_szBILLING_REQUEST_METHOD, szMethod );
            // Every request carries API version 1 and this app's package name along with its
            // method.
            xRequest.putInt( AsuraGooglePlayConsts.s_szBILLING_REQUEST_API_VERSION, 1 );
            xRequest.putString( AsuraGooglePlayConsts.s_szBILLING_REQUEST_PACKAGE_NAME, getPackageName() );
            return xRequest;
        }

        protected long send( Bundle xRequest ) throws RemoteException
        {
            Bundle xResponse = s_xService.sendBillingRequest( xRequest );
            // A response without a request id yields the invalid-request-id constant instead.
            return xResponse.getLong( AsuraGooglePlayConsts.s_szBILLING_RESPONSE_REQUEST_ID, AsuraGooglePlayConsts.s_liBILLING_RESPONSE_INVALID_REQUEST_ID );
        }

        protected abstract long run() throws RemoteException;

        void responseCodeReceived( AsuraGooglePlayConsts.ResponseCode eResponseCode )
        {
        }
    }

    class CheckBillingSupported extends BillingRequest
    {
        @Override
        protected long run() throws RemoteException
        {
            // Answered synchronously: the result is read straight from the returned Bundle and
            // reported at once. It compares an int with RESULT_OK's ordinal, so ResponseCode's
            // declaration order must match the market's numeric codes. Returning the invalid id
            // keeps this request out of the sent map.
            Bundle xResponse = s_xService.sendBillingRequest( makeRequestBundle( "CHECK_BILLING_SUPPORTED" ) );
            int iResponseCode = xResponse.getInt( AsuraGooglePlayConsts.s_szBILLING_RESPONSE_RESPONSE_CODE );
            AsuraGooglePlayBillingResponseHandler.checkBillingSupportedResponse( iResponseCode == AsuraGooglePlayConsts.ResponseCode.RESULT_OK.ordinal() );
            return AsuraGooglePlayConsts.s_liBILLING_RESPONSE_INVALID_REQUEST_ID;
        }
    }

    public class RequestPurchase extends BillingRequest
    {
        public final String m_szProductId;

        RequestPurchase( String szProductID )
        {
            m_szProductId = szProductID;
        }

        @Override
        protected long run() throws RemoteException
        {
            Bundle xRequest = makeRequestBundle( "REQUEST_PURCHASE" );
            xRequest.putString( AsuraGooglePlayConsts.s_szBILLING_REQUEST_ITEM_ID, m_szProductId );
            Bundle xResponse = s_xService.sendBillingRequest( xRequest );
            PendingIntent xPendingIntent = xResponse.getParcelable( AsuraGooglePlayConsts.s_szBILLING_RESPONSE_PURCHASE_INTENT );
            // Without a purchase screen, no id is recorded, so no response for this request is
            // ever delivered.
            if ( xPendingIntent == null )
            {
                Asura.OutputToDebugger.error( "IAP - No purchase screen for " + m_szProductId );
                return AsuraGooglePlayConsts.s_liBILLING_RESPONSE_INVALID_REQUEST_ID;
            }
            // The screen is started through the registered observer, if there is one, before
            // runIfConnected records the id.
            AsuraGooglePlayBillingResponseHandler.buyPageIntentResponse( xPendingIntent, new Intent() );
            return xResponse.getLong( AsuraGooglePlayConsts.s_szBILLING_RESPONSE_REQUEST_ID, AsuraGooglePlayConsts.s_liBILLING_RESPONSE_INVALID_REQUEST_ID );
        }

        @Override
        void responseCodeReceived( AsuraGooglePlayConsts.ResponseCode eResponseCode )
        {
            // Routes to the handler's RequestPurchase overload, so the observer gets the request
            // and, through it, the product the code belongs to.
            AsuraGooglePlayBillingResponseHandler.responseCodeReceived( this, eResponseCode );
        }
    }

    public class RestoreTransactions extends BillingRequest
    {
        @Override
        protected long run() throws RemoteException
        {
            Bundle xRequest = makeRequestBundle( "RESTORE_TRANSACTIONS" );
            // A fresh nonce from AsuraGooglePlaySecurity goes with each restore;
            // GetPurchaseInformation below does the same.
            xRequest.putLong( AsuraGooglePlayConsts.s_szBILLING_REQUEST_NONCE, AsuraGooglePlaySecurity.generateNonce() );
            return send( xRequest );
        }

        @Override
        void responseCodeReceived( AsuraGooglePlayConsts.ResponseCode eResponseCode )
        {
            AsuraGooglePlayBillingResponseHandler.responseCodeReceived( this, eResponseCode );
        }
    }

    class ConfirmNotifications extends BillingRequest
    {
        private final String[] m_aszNotifyIDs;

        ConfirmNotifications( String[] aszNotifyIDs )
        {
            m_aszNotifyIDs = aszNotifyIDs;
        }

        @Override
        protected long run() throws RemoteException
        {
            Bundle xRequest = makeRequestBundle( "CONFIRM_NOTIFICATIONS" );
            xRequest.putStringArray( AsuraGooglePlayConsts.s_szBILLING_REQUEST_NOTIFY_IDS, m_aszNotifyIDs );
            return send( xRequest );
        }
    }

    class GetPurchaseInformation extends BillingRequest
    {
        private final String[] m_aszNotifyIDs;

        GetPurchaseInformation( String[] aszNotifyIDs )
        {
            m_aszNotifyIDs = aszNotifyIDs;
        }

        @Override
        protected long run() throws RemoteException
        {
            Bundle xRequest = makeRequestBundle( "GET_PURCHASE_INFORMATION" );
            xRequest.putLong( AsuraGooglePlayConsts.s_szBILLING_REQUEST_NONCE, AsuraGooglePlaySecurity.generateNonce() );
            xRequest.putStringArray( AsuraGooglePlayConsts.s_szBILLING_REQUEST_NOTIFY_IDS, m_aszNotifyIDs );
            return send( xRequest );
        }
    }

    /** Lets an instance made with new, outside the system, bind and send as its context. */
    public void setContext( Context xContext )
    {
        attachBaseContext( xContext );
    }

    @Override
    public IBinder onBind( Intent xIntent )
    {
        return null;
    }

    @Override
    public int onStartCommand( Intent xIntent, int iFlags, int iStartID )
    {
        // A null Intent yields a null action. That matches no branch, because each equals is
        // called on the constant, not on the action.
        String szAction = xIntent == null ? null : xIntent.getAction();
        if ( AsuraGooglePlayConsts.s_szACTION_GET_PURCHASE_INFORMATION.equals( szAction ) )
        {
            new GetPurchaseInformation( new String[] { xIntent.getStringExtra( AsuraGooglePlayConsts.s_szNOTIFICATION_ID ) } ).runRequest();
        }
        else if ( AsuraGooglePlayConsts.s_szACTION_PURCHASE_STATE_CHANGED.equals( szAction ) )
        {
            purchaseStateChanged( xIntent.getStringExtra( AsuraGooglePlayConsts.s_szINAPP_SIGNED_DATA ), xIntent.getStringExtra( AsuraGooglePlayConsts.s_szINAPP_SIGNATURE ) );
        }
        else if ( AsuraGooglePlayConsts.s_szACTION_RESPONSE_CODE.equals( szAction ) )
        {
            // remove rather than get, so each response is handled once and the map does not grow.
            // A missing id defaults to -1; it and any unknown id find nothing and are ignored.
            BillingRequest xRequest = s_xSentRequests.remove( xIntent.getLongExtra( AsuraGooglePlayConsts.s_szINAPP_REQUEST_ID, -1 ) );
            if ( xRequest != null )
            {
                // A missing code extra falls back to RESULT_ERROR's ordinal.
                xRequest.responseCodeReceived( AsuraGooglePlayConsts.ResponseCode.valueOf( xIntent.getIntExtra( AsuraGooglePlayConsts.s_szINAPP_RESPONSE_CODE, AsuraGooglePlayConsts.ResponseCode.RESULT_ERROR.ordinal() ) ) );
            }
        }
        // START_NOT_STICKY: if the process is killed, the system does not recreate the service
        // just to wait for more commands.
        return START_NOT_STICKY;
    }

    /**
     * Hands each verified purchase on and confirms the notifications it came with.
     */
    private void purchaseStateChanged( String szSignedData, String szSignature )
    {
        ArrayList<AsuraGooglePlaySecurity.VerifiedPurchase> xPurchases = AsuraGooglePlaySecurity.verifyPurchase( szSignedData, szSignature );
        // A null list drops the whole broadcast: nothing is forwarded and no notification is
        // confirmed.
        if ( xPurchases == null )
        {
            return;
        }
        ArrayList<String> xNotifyIDs = new ArrayList<String>();
        for ( AsuraGooglePlaySecurity.VerifiedPurchase xPurchase : xPurchases )
        {
            // Purchases without a notification id are still forwarded, but there is nothing to
            // confirm for them.
            if ( xPurchase.m_szNotificationID != null )
            {
                xNotifyIDs.add( xPurchase.m_szNotificationID );
            }
            AsuraGooglePlayBillingResponseHandler.purchaseResponse( xPurchase.m_ePurchaseState, xPurchase.m_szProductID, xPurchase.m_szNotificationID );
        }
        // One ConfirmNotifications request covers every id from this broadcast. None is sent when
        // the list is empty.
        if ( !xNotifyIDs.isEmpty() )
        {
            new ConfirmNotifications( xNotifyIDs.toArray( new String[0] ) ).runRequest();
        }
    }

    private boolean bindToMarketBillingService()
    {
        try
        {
            // Set to the Play Store's package, so only its billing service can answer the bind.
            Intent xIntent = new Intent( AsuraGooglePlayConsts.s_szMARKET_BILLING_SERVICE_ACTION ).setPackage( "com.android.vending" );
            // This class is the ServiceConnection, so the binder arrives in onServiceConnected
            // below.
            if ( bindService( xIntent, this, Context.BIND_AUTO_CREATE ) )
            {
                return true;
            }
        }
        catch ( SecurityException e )
        {
            Asura.OutputToDebugger.error( "IAP - Security exception binding to the billing service", e );
        }
        Asura.OutputToDebugger.error( "IAP - Could not bind to the market billing service." );
        return false;
    }

    @Override
    public void onServiceConnected( ComponentName xName, IBinder xBinder )
    {
        s_xService = IMarketBillingService.Stub.asInterface( xBinder );
        // asInterface gives null for a null binder. In that case billing is reported unavailable
        // and every queued request is dropped.
        if ( s_xService == null )
        {
            Asura.OutputToDebugger.error( "IAP - The market billing service did not answer." );
            AsuraGooglePlayBillingResponseHandler.checkBillingSupportedResponse( false );
            s_xPendingRequests.clear();
            return;
        }
        // Runs queued requests oldest first. A request is removed only after it has run, and the
        // loop stops at the first one that fails, leaving it and the rest queued for the next
        // connection.
        while ( !s_xPendingRequests.isEmpty() && s_xPendingRequests.peek().runIfConnected() )
        {
            s_xPendingRequests.remove();
        }
    }

    @Override
    public void onServiceDisconnected( ComponentName xName )
    {
        // Requests made after this bind again; requests already queued keep waiting.
        s_xService = null;
    }

    public boolean checkBillingAvailable()
    {
        // Each public entry point returns runRequest's result: true when the request was sent or
        // queued, false when binding failed.
        return new CheckBillingSupported().runRequest();
    }

    public boolean requestPurchase( String szProductID )
    {
        return new RequestPurchase( szProductID ).runRequest();
    }

    public boolean restoreTransactions()
    {
        return new RestoreTransactions().runRequest();
    }

    public boolean confirmNotification( String szNotifyID )
    {
        return new ConfirmNotifications( new String[] { szNotifyID } ).runRequest();
    }

    public void unbind()
    {
        try
        {
            // unbindService throws IllegalArgumentException when this connection was never bound.
            // That exception is caught, so unbind can always be called.
            unbindService( this );
        }
        catch ( IllegalArgumentException e )
        {
            // Never bound.
        }
        // Cleared even when unbinding threw, so the next request binds afresh.
        s_xService = null;
    }
}
