/*
 * Stand-in for the expansion downloader library's service proxy: it sends the client's requests
 * to the download service's messenger.
 */
package com.google.android.vending.expansion.downloader;

import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

public class DownloaderServiceMarshaller
{
    static final int MSG_REQUEST_CLIENT_UPDATE = 1;
    static final int MSG_SET_DOWNLOAD_FLAGS = 2;
    static final int MSG_REQUEST_CONTINUE_DOWNLOAD = 3;

    public static IDownloaderService CreateProxy(final Messenger service)
    {
        return new IDownloaderService()
        {
            private void send(int what, int arg, Object object)
            {
                try
                {
                    service.send(Message.obtain(null, what, arg, 0, object));
                }
                catch (RemoteException e)
                {
                    // This stub throws when the service's messenger is gone, unlike the library's
                    // proxy, which only logs the RemoteException.
                    throw new IllegalStateException(e);
                }
            }

            @Override
            public void onClientUpdated(Messenger clientMessenger)
            {
                send(MSG_REQUEST_CLIENT_UPDATE, 0, clientMessenger);
            }

            @Override
            public void setDownloadFlags(int flags)
            {
                send(MSG_SET_DOWNLOAD_FLAGS, flags, null);
            }

            @Override
            public void requestContinueDownload()
            {
                send(MSG_REQUEST_CONTINUE_DOWNLOAD, 0, null);
            }
        };
    }
}
