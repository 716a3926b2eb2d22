/*
 * Stand-in for the expansion downloader library's client side: it starts the download service
 * when a download is required, and makes the stub that connects a client to the running service
 * and hands it the service's state and progress messages.
 */
package com.google.android.vending.expansion.downloader;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;

import com.google.android.vending.expansion.downloader.impl.DownloaderService;

public class DownloaderClientMarshaller
{
    public static final int NO_DOWNLOAD_REQUIRED = 0;
    public static final int LVL_CHECK_REQUIRED = 1;

    static final int MSG_ONSERVICECONNECTED = 10;
    static final int MSG_ONDOWNLOADSTATE_CHANGED = 11;
    static final int MSG_ONDOWNLOADPROGRESS = 12;

    /** From the app's screen, which found files missing: the service starts. */
    public static int startDownloadServiceIfRequired(Context context, PendingIntent notificationClient, Class<?> serviceClass) throws PackageManager.NameNotFoundException
    {
        return DownloaderService.startDownloadService(context, notificationClient, serviceClass, true);
    }

    /** From an alarm: the service starts again only while a download is still required. */
    public static int startDownloadServiceIfRequired(Context context, Intent notificationClient, Class<?> serviceClass) throws PackageManager.NameNotFoundException
    {
        return DownloaderService.startDownloadService(context, (PendingIntent) notificationClient.getParcelableExtra(DownloaderService.EXTRA_PENDING_INTENT), serviceClass, false);
    }

    public static IStub CreateStub(final IDownloaderClient client, Class<?> serviceClass)
    {
        return new IStub()
        {
            private final Messenger m_xMessenger = new Messenger(new Handler(Looper.getMainLooper())
            {
                @Override
                public void handleMessage(Message message)
                {
                    switch (message.what)
                    {
                        case MSG_ONSERVICECONNECTED:
                            client.onServiceConnected((Messenger) message.obj);
                            break;
                        case MSG_ONDOWNLOADSTATE_CHANGED:
                            client.onDownloadStateChanged(message.arg1);
                            break;
                        case MSG_ONDOWNLOADPROGRESS:
                            client.onDownloadProgress((DownloadProgressInfo) message.obj);
                            break;
                    }
                }
            });

            @Override
            public Messenger getMessenger()
            {
                return m_xMessenger;
            }

            @Override
            public void connect(Context context)
            {
                DownloaderService.connect(m_xMessenger);
            }

            @Override
            public void disconnect(Context context)
            {
                DownloaderService.disconnect(m_xMessenger);
            }
        };
    }
}
