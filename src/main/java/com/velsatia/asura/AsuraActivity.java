/*
 * Hosts the engine's view as the app's main activity. It forwards each lifecycle step, focus
 * change, activity result, back press, key and touch to AsuraLib, and passes the lifecycle steps
 * they need to the billing, game services, ad and Amazon modules. onCreate registers the activity
 * with Asura before anything else, so playVideo and any other code that asks Asura for the main
 * activity depends on onCreate having run. The low-battery receiver registered in onCreate is
 * unregistered in onDestroy, so the two calls must stay paired.
 */
package com.velsatia.asura;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MotionEvent;

import com.velsatia.asura.adcolony.AsuraAdColony;
import com.velsatia.asura.amazon.AsuraAmazonAPI;
import com.velsatia.asura.googleplay.billing.AsuraGooglePlayBilling;
import com.velsatia.asura.googleplay.billing.v3.AsuraGooglePlayBilling_V3;
import com.velsatia.asura.googleplay.gameservices.AsuraGoogleGameServicesAPI;

/**
 * The launcher activity. It shows the engine's view and hands the engine every event of the
 * activity's life, its input and the results of the activities it starts.
 */
public class AsuraActivity extends Activity
{
    private AsuraView m_xView = null;

    /**
     * Registered for ACTION_BATTERY_LOW in onCreate, so each low-battery broadcast becomes one
     * AsuraLib.onLowBattery call while the activity exists.
     */
    private final BroadcastReceiver m_xLowBatteryReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive( Context xContext, Intent xIntent )
        {
            AsuraLib.onLowBattery();
        }
    };

    /**
     * Plays a video asset full screen in AsuraFMV_Activity. Skipping is allowed once
     * fTimeBeforeSkip seconds have passed.
     */
    public static void playVideo( String szPath, boolean bLooping, float fTimeBeforeSkip )
    {
        // Uses the activity stored by onCreate, so this must not run before the main activity is
        // created. AsuraFMV_Activity reads the three extras back by the same keys.
        Activity xActivity = Asura.getMainActivity();
        Intent xIntent = new Intent( xActivity, AsuraFMV_Activity.class );
        xIntent.putExtra( AsuraFMV_Activity.szVIDEO_FILE_PATH, szPath );
        xIntent.putExtra( AsuraFMV_Activity.szVIDEO_LOOPING, bLooping );
        xIntent.putExtra( AsuraFMV_Activity.szVIDEO_DISABLE_SKIP_TIME, fTimeBeforeSkip );
        xActivity.startActivity( xIntent );
    }

    @Override
    protected void onCreate( Bundle xSavedInstanceState )
    {
        super.onCreate( xSavedInstanceState );
        // Set first so that everything onCreate calls later, and anything that asks Asura for the
        // main activity, sees this activity.
        Asura.setMainActivity( this );
        Asura.updateTimesAppHasBeenRun();

        m_xView = new AsuraView( this );
        setContentView( m_xView );
        AsuraInput.onCreate();
        registerReceiver( m_xLowBatteryReceiver, new IntentFilter( Intent.ACTION_BATTERY_LOW ) );

        AsuraLib.onCreate();
    }

    @Override
    protected void onStart()
    {
        super.onStart();
        AsuraGooglePlayBilling.onStart();
        AsuraGoogleGameServicesAPI.onStart();
        AsuraLib.onStart();
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();
        AsuraLib.onRestart();
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        m_xView.onResume();
        AsuraAdColony.onResume();
        AsuraAmazonAPI.onResume();
        AsuraLib.onResume();
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        m_xView.onPause();
        AsuraAdColony.onPause();
        AsuraLib.onPause();
    }

    @Override
    protected void onStop()
    {
        super.onStop();
        AsuraGooglePlayBilling.onStop();
        AsuraGoogleGameServicesAPI.onStop();
        AsuraLib.onStop();
    }

    @Override
    protected void onDestroy()
    {
        // Undone before the engine and super.onDestroy run, matching the registerReceiver in
        // onCreate. Unregistering a receiver that is not registered throws, so the two calls must
        // stay paired.
        unregisterReceiver( m_xLowBatteryReceiver );
        AsuraGooglePlayBilling_V3.onDestroy();
        AsuraGooglePlayBilling.onDestroy();
        AsuraLib.onDestroy();
        super.onDestroy();
    }

    @Override
    protected void onSaveInstanceState( Bundle xOutState )
    {
        super.onSaveInstanceState( xOutState );
        AsuraLib.onSaveInstanceState();
    }

    @Override
    public void onWindowFocusChanged( boolean bHasFocus )
    {
        super.onWindowFocusChanged( bHasFocus );
        if ( bHasFocus )
        {
            AsuraLib.onFocusGained();
        }
        else
        {
            AsuraLib.onFocusLost();
        }
    }

    @Override
    protected void onActivityResult( int iRequestCode, int iResultCode, Intent xData )
    {
        super.onActivityResult( iRequestCode, iResultCode, xData );
        // Stored before the engine processes the result, so the engine's handling of iRequestCode
        // can fetch the Intent through AsuraActivityWrapper.retrieveIntentForAPI.
        AsuraActivityWrapper.storeIntentForAPI( iRequestCode, xData );
        AsuraLib.processActivityResult( iRequestCode, iResultCode );
    }

    @Override
    public void onBackPressed()
    {
        // The engine sees back first; Android's own back runs only when the engine does not take it.
        if ( !AsuraLib.onBackPressed() )
        {
            super.onBackPressed();
        }
    }

    @Override
    public boolean onKeyDown( int iKeyCode, KeyEvent xEvent )
    {
        // When setKey returns true, the engine has taken the key and the platform never sees it.
        // Otherwise the activity's default key handling runs. onKeyUp below works the same way.
        return AsuraLib.setKey( iKeyCode, true ) || super.onKeyDown( iKeyCode, xEvent );
    }

    @Override
    public boolean onKeyUp( int iKeyCode, KeyEvent xEvent )
    {
        return AsuraLib.setKey( iKeyCode, false ) || super.onKeyUp( iKeyCode, xEvent );
    }

    /**
     * Hands the engine the id and position of every pointer that is still down after this event.
     */
    @Override
    public boolean onTouchEvent( MotionEvent xEvent )
    {
        // On ACTION_UP or ACTION_POINTER_UP, the pointer at the action index is still in the event
        // but is leaving, so it is left out. ACTION_CANCEL sends an empty list. Example: with two
        // fingers down and one lifting, getPointerCount is 2, iLifted is the lifting finger's
        // index, iDown is 1, and only the other finger is sent.
        int iAction = xEvent.getActionMasked();
        int iLifted = -1;
        if ( iAction == MotionEvent.ACTION_UP || iAction == MotionEvent.ACTION_POINTER_UP )
        {
            iLifted = xEvent.getActionIndex();
        }
        int iCount = iAction == MotionEvent.ACTION_CANCEL ? 0 : xEvent.getPointerCount();

        int iDown = iCount - ( iLifted >= 0 ? 1 : 0 );
        int[] aiIDs = new int[iDown];
        float[] afX = new float[iDown];
        float[] afY = new float[iDown];
        // i walks every pointer in the event and j only the kept ones, so the three arrays stay
        // packed with no gap where the lifted pointer was.
        for ( int i = 0, j = 0; i < iCount; i++ )
        {
            if ( i != iLifted )
            {
                aiIDs[j] = xEvent.getPointerId( i );
                afX[j] = xEvent.getX( i );
                afY[j] = xEvent.getY( i );
                j++;
            }
        }
        AsuraLib.setTouchInfo( aiIDs, afX, afY );
        // The event is always reported as handled, even when no pointer is left to send.
        return true;
    }
}
