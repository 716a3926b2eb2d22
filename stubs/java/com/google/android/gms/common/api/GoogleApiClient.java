/*
 * Stand-in for Google Play services' API client, with no network. Connecting signs the local
 * player in, later on the main thread as the service would, unless the host sets
 * s_iConnectionError (a ConnectionResult code), which the connection then fails with.
 */
package com.google.android.gms.common.api;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;

public class GoogleApiClient
{
    public static int s_iConnectionError = ConnectionResult.SUCCESS;

    public interface ConnectionCallbacks
    {
        void onConnected(Bundle connectionHint);

        void onConnectionSuspended(int cause);
    }

    public interface OnConnectionFailedListener
    {
        void onConnectionFailed(ConnectionResult result);
    }

    public static final class Builder
    {
        private final ConnectionCallbacks m_xCallbacks;
        private final OnConnectionFailedListener m_xFailedListener;

        /**
         * Unlike the public Builder, this one ignores the context.
         */
        public Builder(Context context, ConnectionCallbacks callbacks, OnConnectionFailedListener failedListener)
        {
            m_xCallbacks = callbacks;
            m_xFailedListener = failedListener;
        }

        public GoogleApiClient build()
        {
            return new GoogleApiClient(m_xCallbacks, m_xFailedListener);
        }
    }

    private final ConnectionCallbacks m_xCallbacks;
    private final OnConnectionFailedListener m_xFailedListener;
    private volatile boolean m_bConnected = false;

    private GoogleApiClient(ConnectionCallbacks callbacks, OnConnectionFailedListener failedListener)
    {
        m_xCallbacks = callbacks;
        m_xFailedListener = failedListener;
    }

    /**
     * Each call posts a fresh result, even while already connected, and so may call onConnected
     * again; the public client does nothing when it is already connected or connecting.
     */
    public void connect()
    {
        final int error = s_iConnectionError;
        new Handler(Looper.getMainLooper()).post(() ->
        {
            if (error == ConnectionResult.SUCCESS)
            {
                m_bConnected = true;
                m_xCallbacks.onConnected(null);
            }
            else
            {
                m_xFailedListener.onConnectionFailed(new ConnectionResult(error));
            }
        });
    }

    public void disconnect()
    {
        m_bConnected = false;
    }

    public boolean isConnected()
    {
        return m_bConnected;
    }
}
