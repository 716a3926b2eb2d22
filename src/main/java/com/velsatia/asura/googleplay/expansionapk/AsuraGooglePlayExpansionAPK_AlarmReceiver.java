/*
 * Handles its broadcast by asking the Play downloader library to start
 * AsuraGooglePlayExpansionAPK_DownloaderService if a download is still needed; a missing package
 * only prints a stack trace.
 */
package com.velsatia.asura.googleplay.expansionapk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.google.android.vending.expansion.downloader.DownloaderClientMarshaller;

public class AsuraGooglePlayExpansionAPK_AlarmReceiver extends BroadcastReceiver
{

    @Override
    public
    void onReceive(Context xContext, Intent xIntent)
    {
        try
        {
            DownloaderClientMarshaller.startDownloadServiceIfRequired(xContext, xIntent, AsuraGooglePlayExpansionAPK_DownloaderService.class);
        }
        catch (PackageManager.NameNotFoundException xException)
        {
            xException.printStackTrace();
        }
    }

}
