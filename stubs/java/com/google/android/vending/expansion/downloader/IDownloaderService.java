/*
 * Stand-in for the expansion downloader library's service interface, as its client sees it.
 */
package com.google.android.vending.expansion.downloader;

import android.os.Messenger;

public interface IDownloaderService
{
    int FLAGS_DOWNLOAD_OVER_CELLULAR = 1;

    void onClientUpdated(Messenger clientMessenger);

    void setDownloadFlags(int flags);

    void requestContinueDownload();
}
