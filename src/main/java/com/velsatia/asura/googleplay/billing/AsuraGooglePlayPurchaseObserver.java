/*
 * Base class for the object that receives billing results from
 * AsuraGooglePlayBillingResponseHandler. A subclass implements the four callbacks and is given the
 * activity that launches the store's purchase screen and the Handler whose thread runs
 * purchase-state callbacks. Only postPurchaseStateChange moves to another thread; the other
 * callbacks run on whatever thread the handler calls them from.
 */
package com.velsatia.asura.googleplay.billing;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.IntentSender;
import android.os.Handler;

import com.velsatia.asura.Asura;
import com.velsatia.asura.googleplay.AsuraGooglePlayConsts;

/**
 * Hears what the market billing service answers, through AsuraGooglePlayBillingResponseHandler,
 * and starts the store's purchase screen. Purchase state changes reach it on its handler's thread.
 */
public abstract class AsuraGooglePlayPurchaseObserver
{
    private final Activity m_xActivity;
    private final Handler  m_xHandler;

    public AsuraGooglePlayPurchaseObserver( Activity xActivity, Handler xHandler )
    {
        m_xActivity = xActivity;
        m_xHandler = xHandler;
    }

    public abstract void onBillingAvailable( boolean bIsAvailable );

    public abstract void onPurchaseStateChange( AsuraGooglePlayConsts.PurchaseState ePurchaseState, String szNotificationID, String szProductID );

    public abstract void onRequestPurchaseResponse( AsuraGooglePlayBillingService.RequestPurchase xRequest, AsuraGooglePlayConsts.ResponseCode eResponseCode );

    public abstract void onRestoreTransactionsResponse( AsuraGooglePlayBillingService.RestoreTransactions xRequest, AsuraGooglePlayConsts.ResponseCode eResponseCode );

    void startBuyPageActivity( PendingIntent xPendingIntent, Intent xIntent )
    {
        try
        {
            // The PendingIntent's sender is started from the held activity with no flag changes. A
            // failure is only logged, so neither the caller nor the engine hears of it.
            m_xActivity.startIntentSender( xPendingIntent.getIntentSender(), xIntent, 0, 0, 0 );
        }
        catch ( IntentSender.SendIntentException e )
        {
            Asura.OutputToDebugger.error( "IAP - Error starting the purchase screen", e );
        }
    }

    void postPurchaseStateChange( final AsuraGooglePlayConsts.PurchaseState ePurchaseState, final String szNotificationID, final String szProductID )
    {
        // The arguments are final so the Runnable can capture them. The subclass callback runs
        // later on the handler's thread, after purchaseResponse has already returned.
        m_xHandler.post( new Runnable()
        {
            @Override
            public void run()
            {
                onPurchaseStateChange( ePurchaseState, szNotificationID, szProductID );
            }
        } );
    }
}
