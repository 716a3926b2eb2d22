package com.velsatia.asura.googleplay.gameservices.util;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.velsatia.asura.Asura;

/**
 * Signs the player in to Google Play game services over the Google API client. On start it
 * connects when asked to; a sign-in the user starts shows the sign-in screen when the service
 * needs it, and that screen's result comes back through onActivityResult. The listener hears the
 * outcome.
 */
public class GameHelper implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener
{
    /** The request code of the sign-in screen, the game services API's own. */
    public static final int RC_RESOLVE = 9001;

    public interface GameHelperListener
    {
        void onSignInFailed();

        void onSignInSucceeded();
    }

    /** Why a sign-in failed: the service's error code and, after the sign-in screen, its result. */
    public static class SignInFailureReason
    {
        private final int m_iServiceErrorCode;
        private final int m_iActivityResultCode;

        SignInFailureReason( int iServiceErrorCode, int iActivityResultCode )
        {
            m_iServiceErrorCode = iServiceErrorCode;
            m_iActivityResultCode = iActivityResultCode;
        }

        @Override
        public String toString()
        {
            return "SignInFailureReason(serviceErrorCode: " + m_iServiceErrorCode + ", activityResultCode: " + m_iActivityResultCode + ")";
        }
    }

    private Activity m_xActivity;
    private GoogleApiClient m_xClient = null;
    private GameHelperListener m_xListener = null;
    private boolean m_bDebugLog = false;
    private boolean m_bConnectOnStart = true;
    private boolean m_bUserInitiated = false;
    private ConnectionResult m_xConnectionResult = null;
    private SignInFailureReason m_xSignInError = null;

    /**
     * @param iClients the APIs to use; only the games API is served.
     */
    public GameHelper( Activity xActivity, int iClients )
    {
        m_xActivity = xActivity;
    }

    public void setup( GameHelperListener xListener )
    {
        m_xListener = xListener;
        m_xClient = new GoogleApiClient.Builder( m_xActivity, this, this ).build();
    }

    public void enableDebugLog( boolean bEnabled )
    {
        m_bDebugLog = bEnabled;
    }

    private void debugLog( String szMessage )
    {
        if ( m_bDebugLog )
        {
            Asura.OutputToDebugger.info( "GameHelper: " + szMessage );
        }
    }

    public void setConnectOnStart( boolean bConnectOnStart )
    {
        m_bConnectOnStart = bConnectOnStart;
    }

    /** Connects when set to connect on start; otherwise the player stays signed out. */
    public void onStart( Activity xActivity )
    {
        m_xActivity = xActivity;
        if ( !m_bConnectOnStart )
        {
            debugLog( "Not connecting on start." );
            m_xListener.onSignInFailed();
        }
        else if ( !m_xClient.isConnected() )
        {
            debugLog( "Connecting on start." );
            m_xClient.connect();
        }
    }

    public void onStop()
    {
        if ( m_xClient.isConnected() )
        {
            m_xClient.disconnect();
        }
    }

    public boolean isSignedIn()
    {
        return m_xClient != null && m_xClient.isConnected();
    }

    public GoogleApiClient getApiClient()
    {
        return m_xClient;
    }

    public SignInFailureReason getSignInError()
    {
        return m_xSignInError;
    }

    public void beginUserInitiatedSignIn()
    {
        if ( isSignedIn() )
        {
            m_xListener.onSignInSucceeded();
            return;
        }
        m_bUserInitiated = true;
        m_xSignInError = null;
        if ( m_xConnectionResult != null && m_xConnectionResult.hasResolution() )
        {
            resolveConnectionResult();
        }
        else
        {
            m_xClient.connect();
        }
    }

    public void signOut()
    {
        debugLog( "Signing out." );
        m_xClient.disconnect();
    }

    /**
     * Takes the sign-in screen's result: the user signed in, so it connects again, or gave up.
     */
    public void onActivityResult( int iRequestCode, int iResponseCode, Intent xData )
    {
        if ( iRequestCode != RC_RESOLVE || m_xConnectionResult == null )
        {
            return;
        }
        if ( iResponseCode == Activity.RESULT_OK )
        {
            m_xConnectionResult = null;
            m_xClient.connect();
        }
        else
        {
            giveUp( new SignInFailureReason( m_xConnectionResult.getErrorCode(), iResponseCode ) );
        }
    }

    private void resolveConnectionResult()
    {
        debugLog( "Showing the sign-in screen." );
        m_xConnectionResult.startResolutionForResult( m_xActivity, RC_RESOLVE );
    }

    private void giveUp( SignInFailureReason xReason )
    {
        m_xSignInError = xReason;
        m_bUserInitiated = false;
        m_xListener.onSignInFailed();
    }

    @Override
    public void onConnected( Bundle xConnectionHint )
    {
        m_xConnectionResult = null;
        m_xSignInError = null;
        m_bUserInitiated = false;
        m_xListener.onSignInSucceeded();
    }

    @Override
    public void onConnectionSuspended( int iCause )
    {
        m_xClient.connect();
    }

    @Override
    public void onConnectionFailed( ConnectionResult xResult )
    {
        m_xConnectionResult = xResult;
        if ( m_bUserInitiated && xResult.hasResolution() )
        {
            resolveConnectionResult();
        }
        else
        {
            giveUp( new SignInFailureReason( xResult.getErrorCode(), Activity.RESULT_OK ) );
        }
    }
}
