package com.velsatia.asura.googleplay.expansionapk;

import com.google.android.vending.expansion.downloader.impl.DownloaderService;
import com.velsatia.asura.googleplay.AsuraGooglePlayAPI;

/**
 * The app's expansion file download service: the downloader library's service with this app's
 * licensing key and salt, and the alarm receiver that restarts an unfinished download.
 */
public class AsuraGooglePlayExpansionAPK_DownloaderService extends DownloaderService
{
    @Override
    public String getPublicKey()
    {
        return AsuraGooglePlayAPI.getPublicKey();
    }

    @Override
    public byte[] getSALT()
    {
        return AsuraGooglePlayAPI.getSALT();
    }

    @Override
    public String getAlarmReceiverClassName()
    {
        return AsuraGooglePlayExpansionAPK_AlarmReceiver.class.getName();
    }
}
