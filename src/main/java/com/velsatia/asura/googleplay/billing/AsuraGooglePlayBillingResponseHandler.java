/*
 * Holds one purchase observer and forwards each billing service callback to it while it is
 * registered; a callback that arrives with no observer is dropped. Purchase results also update
 * AsuraIAPSystem without depending on the observer, so purchases and refunds are recorded even
 * when none is registered. Every method is synchronized on the class, so a register or unregister
 * cannot happen in the middle of a forward.
 */
package com.velsatia.asura.googleplay.billing;

import android.app.PendingIntent;
import android.content.Intent;

import com.velsatia.asura.AsuraIAPSystem;
import com.velsatia.asura.AsuraLib;
import com.velsatia.asura.googleplay.AsuraGooglePlayConsts;

/**
 * Hands what the billing service learns to the registered purchase observer, and records
 * purchases and refunds with AsuraIAPSystem. During a restore, a purchase reaches the engine as
 * restored instead.
 */
public class AsuraGooglePlayBillingResponseHandler
{
    /**
     * One observer at a time: register replaces any earlier one without telling it.
     */
    private static AsuraGooglePlayPurchaseObserver s_xObserver = null;

    public static synchronized void register( AsuraGooglePlayPurchaseObserver xObserver )
    {
        s_xObserver = xObserver;
    }

    public static synchronized void unregister( AsuraGooglePlayPurchaseObserver xObserver )
    {
        // Only the observer currently held can clear itself. A stale observer that unregisters
        // late therefore does not remove its replacement.
        if ( s_xObserver == xObserver )
        {
            s_xObserver = null;
        }
    }

    static synchronized void checkBillingSupportedResponse( boolean bSupported )
    {
        if ( s_xObserver != null )
        {
            s_xObserver.onBillingAvailable( bSupported );
        }
    }

    static synchronized void buyPageIntentResponse( PendingIntent xPendingIntent, Intent xIntent )
    {
        if ( s_xObserver != null )
        {
            s_xObserver.startBuyPageActivity( xPendingIntent, xIntent );
        }
    }

    static synchronized void purchaseResponse( AsuraGooglePlayConsts.PurchaseState ePurchaseState, String szProductID, String szNotificationID )
    {
        // Lower-cased before it is hashed or recorded, so IDs that differ only in case map to the
        // same purchase. The observer still receives the ID as it arrived.
        String szLowerCaseID = szProductID.toLowerCase();
        if ( ePurchaseState == AsuraGooglePlayConsts.PurchaseState.PURCHASED )
        {
            if ( AsuraGooglePlayBilling.isRestoringTransactions() )
            {
                AsuraGooglePlayBilling.onPurchaseRestored( AsuraLib.getHashID( szLowerCaseID ) );
            }
            else
            {
                AsuraIAPSystem.addNewPurchase( szLowerCaseID );
            }
        }
        else if ( ePurchaseState == AsuraGooglePlayConsts.PurchaseState.REFUNDED )
        {
            AsuraIAPSystem.addRevokedPurchase( szLowerCaseID );
        }

        // States other than purchased and refunded update nothing here and only reach the
        // observer.
        if ( s_xObserver != null )
        {
            s_xObserver.postPurchaseStateChange( ePurchaseState, szNotificationID, szProductID );
        }
    }

    static synchronized void responseCodeReceived( AsuraGooglePlayBillingService.RequestPurchase xRequest, AsuraGooglePlayConsts.ResponseCode eResponseCode )
    {
        if ( s_xObserver != null )
        {
            s_xObserver.onRequestPurchaseResponse( xRequest, eResponseCode );
        }
    }

    static synchronized void responseCodeReceived( AsuraGooglePlayBillingService.RestoreTransactions xRequest, AsuraGooglePlayConsts.ResponseCode eResponseCode )
    {
        if ( s_xObserver != null )
        {
            s_xObserver.onRestoreTransactionsResponse( xRequest, eResponseCode );
        }
    }
}
