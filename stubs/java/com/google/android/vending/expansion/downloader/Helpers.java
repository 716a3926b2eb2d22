/*
 * Stand-in for the expansion downloader library's helpers: expansion file names and where they
 * are kept, the progress text, and each download state's string resource.
 */
package com.google.android.vending.expansion.downloader;

import android.content.Context;
import android.os.Environment;

import java.io.File;
import java.util.Locale;

public class Helpers
{
    /** main.<version>.<package>.obb, or patch.… */
    public static String getExpansionAPKFileName(Context context, boolean mainFile, int versionCode)
    {
        return (mainFile ? "main." : "patch.") + versionCode + "." + context.getPackageName() + ".obb";
    }

    /** The file in the app's OBB folder on external storage. */
    public static String generateSaveFileName(Context context, String fileName)
    {
        return Environment.getExternalStorageDirectory() + File.separator + "Android" + File.separator + "obb" + File.separator + context.getPackageName() + File.separator + fileName;
    }

    /** For example "1.50MB / 3.00MB". */
    public static String getDownloadProgressString(long overallProgress, long overallTotal)
    {
        return String.format(Locale.ENGLISH, "%.2fMB / %.2fMB", overallProgress / 1048576f, overallTotal / 1048576f);
    }

    public static int getDownloaderStringResourceIDFromState(int state)
    {
        switch (state)
        {
            case IDownloaderClient.STATE_IDLE: return R.string.state_idle;
            case IDownloaderClient.STATE_FETCHING_URL: return R.string.state_fetching_url;
            case IDownloaderClient.STATE_CONNECTING: return R.string.state_connecting;
            case IDownloaderClient.STATE_DOWNLOADING: return R.string.state_downloading;
            case IDownloaderClient.STATE_COMPLETED: return R.string.state_completed;
            case IDownloaderClient.STATE_PAUSED_BY_REQUEST: return R.string.state_paused_by_request;
            case IDownloaderClient.STATE_PAUSED_WIFI_DISABLED_NEED_CELLULAR_PERMISSION: return R.string.state_paused_wifi_disabled;
            case IDownloaderClient.STATE_PAUSED_NEED_CELLULAR_PERMISSION: return R.string.state_paused_need_cellular_permission;
            case IDownloaderClient.STATE_PAUSED_ROAMING: return R.string.state_paused_roaming;
            case IDownloaderClient.STATE_PAUSED_SDCARD_UNAVAILABLE: return R.string.state_paused_sdcard_unavailable;
            case IDownloaderClient.STATE_FAILED_UNLICENSED: return R.string.state_failed_unlicensed;
            case IDownloaderClient.STATE_FAILED_FETCHING_URL: return R.string.state_failed_fetching_url;
            case IDownloaderClient.STATE_FAILED_CANCELED: return R.string.state_failed_cancelled;
            case IDownloaderClient.STATE_FAILED: return R.string.state_failed;
            // Codes 6, 10, 11, 13 and 17, which the library maps to their own strings, fall to
            // state_unknown in this stub.
            default: return R.string.state_unknown;
        }
    }
}
