/*
 * Stand-in for Amazon GameCircle's entry point, in memory with no network. The client it makes
 * becomes ready later on the main thread, as a bound service would; when the host sets
 * s_eNotReadyReason it reports that reason instead.
 */
package com.amazon.ags.api;

import android.app.Application;
import android.os.Handler;
import android.os.Looper;

import java.util.EnumSet;

public class AmazonGamesClient
{
    public static AmazonGamesStatus s_eNotReadyReason = null;

    public static AmazonGames initialize(Application application, final AmazonGamesCallback callback, EnumSet<AmazonGamesFeature> features)
    {
        final AmazonGamesStatus reason = s_eNotReadyReason;
        new Handler(Looper.getMainLooper()).post(() ->
        {
            if (reason == null)
            {
                callback.onServiceReady();
            }
            else
            {
                callback.onServiceNotReady(reason);
            }
        });
        return new AmazonGames(features);
    }
}
