/*
 * Stand-in for the expansion downloader library's download service, with no network. An app's
 * service extends it with its public key, salt and alarm receiver. Started, it asks for the
 * licence that would name the files to download; Google Play's licence server is not here and its
 * stand-in refuses every licence, so the service reports STATE_FAILED_UNLICENSED to its clients.
 * A download stays required once started, so an alarm starts the service again. The host may
 * report other states and progress (notifyState, notifyProgress) as a download would.
 */
package com.google.android.vending.expansion.downloader.impl;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;

import com.google.android.vending.expansion.downloader.DownloadProgressInfo;
import com.google.android.vending.expansion.downloader.DownloaderClientMarshaller;
import com.google.android.vending.expansion.downloader.IDownloaderClient;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public abstract class DownloaderService extends Service
{
    public static final String EXTRA_PENDING_INTENT = "EPI";
    private static final String PREFERENCES = "DownloaderService";
    private static final String KEY_REQUIRED = "DownloadRequired";
    // The marshallers' message codes.
    private static final int MSG_REQUEST_CLIENT_UPDATE = 1;
    private static final int MSG_SET_DOWNLOAD_FLAGS = 2;
    private static final int MSG_REQUEST_CONTINUE_DOWNLOAD = 3;
    private static final int MSG_ONSERVICECONNECTED = 10;
    private static final int MSG_ONDOWNLOADSTATE_CHANGED = 11;
    private static final int MSG_ONDOWNLOADPROGRESS = 12;

    private static DownloaderService s_xRunning = null;
    private static final Set<Messenger> s_xWaiting = new LinkedHashSet<>();

    private final List<Messenger> m_xClients = new ArrayList<>();
    private Messenger m_xMessenger;
    private int m_iState = IDownloaderClient.STATE_IDLE;
    public int m_iFlags = 0;

    public abstract String getPublicKey();

    public abstract byte[] getSALT();

    public abstract String getAlarmReceiverClassName();

    /**
     * Unlike the library, this stub never checks whether the files are there and never returns
     * DOWNLOAD_REQUIRED: a start from the app's screen always gives LVL_CHECK_REQUIRED, and a
     * start from an alarm gives NO_DOWNLOAD_REQUIRED only when no earlier start was recorded.
     */
    public static int startDownloadService(Context context, PendingIntent notificationClient, Class<?> serviceClass, boolean required)
    {
        SharedPreferences preferences = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
        if (!required && !preferences.getBoolean(KEY_REQUIRED, false))
        {
            return DownloaderClientMarshaller.NO_DOWNLOAD_REQUIRED;
        }
        preferences.edit().putBoolean(KEY_REQUIRED, true).commit();
        context.startService(new Intent(context, serviceClass).putExtra(EXTRA_PENDING_INTENT, notificationClient));
        return DownloaderClientMarshaller.LVL_CHECK_REQUIRED;
    }

    public static void connect(Messenger client)
    {
        if (s_xRunning != null)
        {
            s_xRunning.send(client, MSG_ONSERVICECONNECTED, 0, s_xRunning.m_xMessenger);
        }
        else
        {
            s_xWaiting.add(client);
        }
    }

    public static void disconnect(Messenger client)
    {
        s_xWaiting.remove(client);
        if (s_xRunning != null)
        {
            s_xRunning.m_xClients.remove(client);
        }
    }

    private void send(Messenger client, int what, int arg, Object object)
    {
        try
        {
            client.send(Message.obtain(null, what, arg, 0, object));
        }
        catch (RemoteException e)
        {
            m_xClients.remove(client);
        }
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        m_xMessenger = new Messenger(new Handler(Looper.getMainLooper())
        {
            @Override
            public void handleMessage(Message message)
            {
                switch (message.what)
                {
                    case MSG_REQUEST_CLIENT_UPDATE:
                        m_xClients.add((Messenger) message.obj);
                        send((Messenger) message.obj, MSG_ONDOWNLOADSTATE_CHANGED, m_iState, null);
                        break;
                    case MSG_SET_DOWNLOAD_FLAGS:
                        m_iFlags = message.arg1;
                        break;
                    case MSG_REQUEST_CONTINUE_DOWNLOAD:
                        checkLicence();
                        break;
                }
            }
        });
        s_xRunning = this;
        for (Messenger client : s_xWaiting)
        {
            connect(client);
        }
        s_xWaiting.clear();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startID)
    {
        checkLicence();
        return START_NOT_STICKY;
    }

    private void checkLicence()
    {
        Log.i("LVLDL", "Licence check for " + getPackageName() + " (key of " + getPublicKey().length() + " characters, salt of " + getSALT().length + " bytes): refused");
        notifyState(IDownloaderClient.STATE_FAILED_UNLICENSED);
    }

    public void notifyState(int state)
    {
        m_iState = state;
        for (Messenger client : new ArrayList<>(m_xClients))
        {
            send(client, MSG_ONDOWNLOADSTATE_CHANGED, state, null);
        }
    }

    public void notifyProgress(DownloadProgressInfo progress)
    {
        for (Messenger client : new ArrayList<>(m_xClients))
        {
            send(client, MSG_ONDOWNLOADPROGRESS, 0, progress);
        }
    }

    @Override
    public void onDestroy()
    {
        s_xRunning = null;
        super.onDestroy();
    }

    /**
     * Returns null in this stub, so the service cannot be bound, unlike the library's, which
     * returns its messenger's binder; clients reach it through the static connect instead.
     */
    @Override
    public IBinder onBind(Intent intent)
    {
        return null;
    }
}
