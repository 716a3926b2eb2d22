/*
 * Downloads the main expansion file over plain HTTP with AsuraHttp instead of the Play downloader.
 * beginDownload and retryDownload both fetch the first entry of getHTTPFilenames into the path
 * from getMainFilename. isUpToDate compares that local file's modification time with the time
 * AsuraHttp gives for the same URL. AsuraHttp's callbacks post progress messages to a Handler that
 * updates the shared download UI. The completion callback sets the base loop to IS_TARGET_VALID,
 * where the file is validated and then mounted or fetched again.
 */
package com.velsatia.asura.googleplay.expansionapk;

import android.os.Handler;
import android.os.Message;

import com.velsatia.asura.AsuraConfig;
import com.velsatia.asura.AsuraHttp;

import java.io.File;
import java.util.Vector;

public class AsuraGooglePlayExpansionAPK_HttpActivity extends AsuraGooglePlayExpansionAPK_Activity
{
    // Messages:

    static final int s_iMessage_SetIndeterminateProgress = 0;
    /**
     * These are the what codes handled by m_xMessageHandler. For SetProgress, arg1 carries the
     * bytes done and arg2 the total.
     */
    static final int s_iMessage_SetProgress              = 1;

    //-----------------------------------------------------------------------------------

    private Handler                     m_xMessageHandler                 = new Handler()
                                                                            {
                                                                                // A Handler built with no arguments binds to the
                                                                                // looper of the thread constructing it. This field
                                                                                // is initialised while the Activity is constructed
                                                                                // on the main thread, so messages are handled on the
                                                                                // UI thread whichever thread AsuraHttp calls back
                                                                                // on.
                                                                                @Override
                                                                                public void handleMessage(Message xMessage)
                                                                                {
                                                                                    super            .      handleMessage                       (xMessage                          );

                                                                                    switch                                                     (xMessage.what                     )
                                                                                    {
                                                                                        case s_iMessage_SetIndeterminateProgress:
                                                                                        {

                                                                                            // Hides the bar and sets it to indeterminate.
                                                                                            AsuraGooglePlayExpansionAPK.          updateDownloadUIProgressBarVisibility(false, true        );

                                                                                            break;
                                                                                        }

                                                                                        case s_iMessage_SetProgress             :
                                                                                        {
                                                                                            // arg1 and arg2 are ints that the senders cast down
                                                                                            // from long, so sizes above Integer.MAX_VALUE wrap:
                                                                                            // a total of 3000000000 bytes would arrive here as
                                                                                            // -1294967296.
                                                                                            long                            lProgress              = xMessage.arg1;
                                                                                            long                            lTotal                 = xMessage.arg2;

                                                                                                 // Makes the bar visible and determinate before every
                                                                                                 // update, so a bar hidden by the other message is
                                                                                                 // shown again.
                                                                                                 AsuraGooglePlayExpansionAPK.          updateDownloadUIProgressBarVisibility(true,  false       );
                                                                                                 AsuraGooglePlayExpansionAPK.          updateDownloadUIProgressBar          (lProgress, lTotal  );

                                                                                            break;
                                                                                        }
                                                                                    }
                                                                                }
                                                                            };

    //-----------------------------------------------------------------------------------

    AsuraHttp                           m_xHTTP                           = new  AsuraHttp()
                                                                            {
                                                                                // Each hook calls its super first and then only
                                                                                // posts a message, leaving the UI work to the
                                                                                // Handler. onBeginDownload posts progress 0 of the
                                                                                // total, so the bar starts empty.
                                                                                protected
                                                                                void                onBeginDownload                        (long  lTotal               )
                                                                                {                                                   super.                          onBeginDownload(lTotal     );

                                                                                                    m_xMessageHandler.sendMessage(Message.obtain(m_xMessageHandler, s_iMessage_SetProgress, 0, (int) lTotal));
                                                                                }

                                                                                protected
                                                                                void                onDownloadProgressChanged              (long  lProgress, long lTotal)
                                                                                {                                                   super.                          onDownloadProgressChanged      (lProgress, lTotal);

                                                                                                    // Every progress change posts a message;
                                                                                                    // Message.obtain takes messages from the shared
                                                                                                    // pool, so frequent updates do not each allocate a
                                                                                                    // new one.
                                                                                                    m_xMessageHandler.sendMessage(Message.obtain(m_xMessageHandler, s_iMessage_SetProgress, (int) lProgress, (int) lTotal));
                                                                                }

                                                                                protected
                                                                                void                onDownloadCompletion                   (long  lProgress, long lTotal, boolean bSuccess)
                                                                                {                                                   super.                          onDownloadCompletion           (lProgress, lTotal, bSuccess);

                                                                                                    // Posts the final counts so the bar shows where the
                                                                                                    // transfer ended.
                                                                                                    m_xMessageHandler.sendMessage(Message.obtain(m_xMessageHandler, s_iMessage_SetProgress, (int) lProgress, (int) lTotal));

                                                                                                    // Set whatever bSuccess says, so a failed transfer
                                                                                                    // also goes to validation. If that validation fails,
                                                                                                    // the loop returns to BEGIN_DOWNLOAD and fetches the
                                                                                                    // file again.
                                                                                                    AsuraGooglePlayExpansionAPK_HttpActivity.this.setState(AsuraGooglePlayExpansionAPK_Activity.State.IS_TARGET_VALID);
                                                                                }
                                                                            };

    //-----------------------------------------------------------------------------------
    //-----------------------------------------------------------------------------------
    //-----------------------------------------------------------------------------------
    // Derivations of Abstract Methods
    //-----------------------------------------------------------------------------------

    protected
    boolean             isUpToDate                            ()
    {
    // Stays false unless the local file exists and is at least as new as the server's copy; false
    // makes the base loop ask the user whether to replace the files.
    boolean                   bUpToDate                       = false;

                         final Vector<String>                 xHTTPFilenames                  = AsuraGooglePlayExpansionAPK.getHTTPFilenames();
                         final String                         xFullPath                       = AsuraGooglePlayExpansionAPK.getMainFilename  ();
                         // Only the first name is used, and an empty list makes get(0) throw
                         // ArrayIndexOutOfBoundsException on the loop's background thread.
                         final String                         xURL                            = xHTTPFilenames.get(0);

                         final File                           xDestinationFile                =                      new                    File(xFullPath);

        if (xDestinationFile.exists())
        {
            long                       lLastModifiedTime_File     = xDestinationFile.lastModified();
            // Asks AsuraHttp for the server's time for the same URL. This runs on the loop's
            // background thread, not the UI thread.
            long                       lLastModifiedTime_HTTP     = m_xHTTP         .getLastModifiedTime(xURL);

            // Equal times count as current. With the file at 1000 and the server at 1000 the
            // result is true; with the server at 1500 it is false. File.lastModified gives
            // milliseconds since the epoch, so the comparison relies on the server value using the
            // same units.
            if (lLastModifiedTime_File >= lLastModifiedTime_HTTP)
            {
                bUpToDate            = true;
            }
        }

        return bUpToDate;
    }

    //-----------------------------------------------------------------------------------

    protected
    Boolean             beginDownload                         ()
    {
                         // The status text is set before the request starts, so it shows while the
                         // transfer runs.
                         Vector<String>                       xHTTPFilenames                  = AsuraGooglePlayExpansionAPK.getHTTPFilenames();
                         final String                         xFullPath                       = AsuraGooglePlayExpansionAPK.getMainFilename  ();
                         final String                         xURL                            = xHTTPFilenames.get(0);

                         int                                  iStatus                         = AsuraConfig.getGooglePlayExpansionAPKTextIDDownloadingInternalAssets();
                         AsuraGooglePlayExpansionAPK.updateDownloadUIStatusText(iStatus);

                                                              m_xHTTP      .get                    (xURL, xFullPath);

        // Always true, so the base loop always waits after this call; only the completion callback
        // moves it on.
        return true;
    }

    //-----------------------------------------------------------------------------------

    protected
    Boolean             retryDownload                         ()
    {
                         // Repeats beginDownload's steps exactly, so a retry re-requests the whole
                         // file from the start through the same AsuraHttp instance.
                         Vector<String>                       xHTTPFilenames                  = AsuraGooglePlayExpansionAPK.getHTTPFilenames();
                         final String                         xFullPath                       = AsuraGooglePlayExpansionAPK.getMainFilename  ();
                         final String                         xURL                            = xHTTPFilenames.get(0);

                         int                                  iStatus                         = AsuraConfig.getGooglePlayExpansionAPKTextIDDownloadingInternalAssets();
                         AsuraGooglePlayExpansionAPK.updateDownloadUIStatusText(iStatus);

                                                              m_xHTTP      .get                    (xURL, xFullPath);

        return true;
    }

    //-----------------------------------------------------------------------------------

}                                                                                         // class  AsuraGooglePlayExpansionAPK_HttpActivity
