/*
 * Fetches expansion files through the Google Play downloader library for the base class's state
 * loop. beginDownload asks the library to start the download service, giving it a notification
 * intent that reopens this screen, and makes sure a client stub exists. The stub is connected in
 * onResume and disconnected in onStop. While it is connected, the service calls the
 * IDownloaderClient methods here, which update the shared download UI, show failure or cellular
 * dialogs, and on completion move the loop to IS_TARGET_VALID. isUpToDate always returns true, so
 * delivered files go straight on to validation.
 */
package com.velsatia.asura.googleplay.expansionapk;

import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Messenger;
import android.provider.Settings;

import com.google.android.vending.expansion.downloader.DownloadProgressInfo;
import com.google.android.vending.expansion.downloader.DownloaderClientMarshaller;
import com.google.android.vending.expansion.downloader.DownloaderServiceMarshaller;
import com.google.android.vending.expansion.downloader.Helpers;
import com.google.android.vending.expansion.downloader.IDownloaderClient;
import com.google.android.vending.expansion.downloader.IDownloaderService;
import com.google.android.vending.expansion.downloader.IStub;
import com.velsatia.asura.Asura;
import com.velsatia.asura.AsuraConfig;

public class               AsuraGooglePlayExpansionAPK_GoogleActivity extends AsuraGooglePlayExpansionAPK_Activity implements IDownloaderClient
{
    /**
     * Receives the service's callbacks and forwards them to this activity's IDownloaderClient
     * methods. It is created in onCreate, or in beginDownload if still null, and retryDownload
     * treats null as having no download session to restart.
     */
    private IStub                                                              m_xDownloaderClientStub;

    /**
     * Holds the last downloader state handled, which onDownloadStateChanged uses to ignore
     * repeats. It is reset to STATE_IDLE before a start and before a reconnect, so the first
     * report afterwards is handled even if it repeats the last state.
     */
    private int                                                                m_iState                         = IDownloaderClient.STATE_IDLE;
    /**
     * Proxy for sending commands back to the service. It stays null until onServiceConnected sets
     * it, and the cellular dialog's Resume button uses it.
     */
    private IDownloaderService                                                 m_xRemoteService;

    //-----------------------------------------------------------------------------------
    //-----------------------------------------------------------------------------------
    //-----------------------------------------------------------------------------------

    private void            displayCellOptionsMessage()
    {
                         // Builds and shows the dialog directly, without runOnUiThread, so it
                         // relies on its caller, onDownloadStateChanged, running on the UI thread.
                         AlertDialog.Builder xBuilder                  = new AlertDialog.Builder(this);
                         int                 iIconID                   = AsuraConfig.getProjectIcon                                    (                                                    );
                         int                 iTitleID                  = AsuraConfig.getGooglePlayExpansionAPKTextIDWiFiDisabled       (                                                    );
                         int                 iMessageID                = AsuraConfig.getGooglePlayExpansionAPKTextIDPausedCellular     (                                                    );

                         int                 iResumeID                 = AsuraConfig.getGooglePlayExpansionAPKTextIDResumeDownload     (                                                    );
                         int                 iWiFiSettingsID           = AsuraConfig.getGooglePlayExpansionAPKTextIDWiFiSettings       (                                                    );

                             // Not cancellable, so the user must either allow cellular data or go
                             // to Wi-Fi settings; neither choice changes the base loop's state,
                             // which keeps waiting.
                             xBuilder.setCancelable                           (false);
                             xBuilder.setInverseBackgroundForced              (true);

                             xBuilder.setIcon                                 (iIconID                                         );
                             xBuilder.setTitle                                (iTitleID                                        );
                             xBuilder.setMessage                              (iMessageID                                      );

                             xBuilder.setPositiveButton                       (iResumeID,       new DialogInterface.OnClickListener()
                             {
                                 public
                                 void onClick                                                (DialogInterface dialog,
                                                                                              int             which              )
                                 {
                                        // Permits the download over cellular and then asks the
                                        // service to carry on. This relies on onServiceConnected
                                        // having already set m_xRemoteService, since this dialog
                                        // only follows a state report from the connected service.
                                        m_xRemoteService.setDownloadFlags                    (IDownloaderService.FLAGS_DOWNLOAD_OVER_CELLULAR);
                                        m_xRemoteService.requestContinueDownload             (                                                );
                                 }
                             });

                             xBuilder.setNegativeButton                       (iWiFiSettingsID, new DialogInterface.OnClickListener()
                             {
                                 public
                                 void onClick                                                (DialogInterface dialog,
                                                                                              int             which              )
                                 {
                                        // Only opens the system Wi-Fi settings screen. Nothing
                                        // here resumes the download; the loop keeps waiting for
                                        // the service's next state report.
                                        startActivity                                        (new Intent(Settings.ACTION_WIFI_SETTINGS));

                                 }
                             });

                         AlertDialog xDialog                   = xBuilder.create();
                                     xDialog.show  ();
    }

    //-----------------------------------------------------------------------------------
    //-----------------------------------------------------------------------------------
    //-----------------------------------------------------------------------------------
    // Derivations of Abstract Methods
    //-----------------------------------------------------------------------------------

    protected boolean   isUpToDate                                                          ()      { return true;                            }

    //-----------------------------------------------------------------------------------

   protected
   Boolean      beginDownload                                                              ()
   {
        // Succeeds whether or not a download turns out to be required. Only a
        // NameNotFoundException from the library gives false, which makes the base loop show its
        // retry-or-quit dialog.
        try
        {
            Intent xLaunchIntent                          = getIntent();

            // Targets getClass(), so a subclass reopens itself. NEW_TASK lets the intent start
            // from a notification, and CLEAR_TOP brings an existing instance of this screen to the
            // front instead of stacking a new one on top of it.
            Intent xIntentToLaunchThisActivityFromNotification = new Intent(this, getClass());
                   xIntentToLaunchThisActivityFromNotification.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                   xIntentToLaunchThisActivityFromNotification.setAction(xLaunchIntent.getAction());

            // getCategories returns null rather than an empty set when the launch intent has none,
            // so it is checked before iterating. Copying the action and categories makes the
            // reopened screen look like the original launch.
            if (xLaunchIntent.getCategories()!= null)
            {
                for (String xCategory : xLaunchIntent.getCategories())
                {
                    xIntentToLaunchThisActivityFromNotification.addCategory(xCategory);
                }
            }

            // Resetting the last handled state here means the service's first report, such as
            // STATE_CONNECTING, is always treated as a change.
            m_iState = IDownloaderClient.STATE_IDLE;

            // Build PendingIntent used to open this activity when user taps the notification.

            PendingIntent                xPendingIntent                   = PendingIntent.getActivity                                         (this,
                                                                                                                                               0,
                                                                                                                                               xIntentToLaunchThisActivityFromNotification,
                                                                                                                                               PendingIntent.FLAG_UPDATE_CURRENT                 );

            // Request to start the download

            int iStartResult                              = DownloaderClientMarshaller.startDownloadServiceIfRequired         (    this, xPendingIntent, AsuraGooglePlayExpansionAPK_DownloaderService.class  );

            // NO_DOWNLOAD_REQUIRED means the library found the files already present; any other
            // result means the service will run and report back through a stub.
            if (iStartResult != DownloaderClientMarshaller.NO_DOWNLOAD_REQUIRED)
            {
                // A download is required, so make sure the download stub exists.

                if (m_xDownloaderClientStub == null)
                {
                    // A stub created here is only connected at the next onResume, since connect is
                    // called from there.
                    m_xDownloaderClientStub                   = DownloaderClientMarshaller.CreateStub             (this,   AsuraGooglePlayExpansionAPK_DownloaderService.class  );
                }

            }

            // Returns true even when no download was needed; the base loop then waits for a state
            // to be written from elsewhere.
            return true;

        }
        catch (PackageManager.NameNotFoundException e)
        {
            e.printStackTrace();
            // Reports failure to the loop, which shows the download-failed dialog.
            return false;
        }
   }

    //-----------------------------------------------------------------------------------

    protected
    Boolean      retryDownload                               ()
    {
        // Without a stub there is no session to restart, so the loop shows the failure dialog
        // again.
        if (m_xDownloaderClientStub == null)
        {
            return false;
        }
        else
        {
            // Disconnecting and reconnecting re-binds to the service, which leads to
            // onServiceConnected running again and this client being registered anew.
            m_xDownloaderClientStub.disconnect                   (this  );
            // Reset between the two calls, so a repeated report, such as STATE_FAILED again after
            // a failure, is handled and shows its dialog again instead of being filtered as a
            // repeat.
            m_iState                    = IDownloaderClient.STATE_IDLE;
            m_xDownloaderClientStub.connect                      (this  );

            return true;
        }
    }

    //-----------------------------------------------------------------------------------
    // Activity lifecycle event handling
    //-----------------------------------------------------------------------------------

   @Override
   public
   void onCreate(Bundle xSavedInstanceState)                            { if (m_xDownloaderClientStub == null) m_xDownloaderClientStub = DownloaderClientMarshaller.CreateStub(this, AsuraGooglePlayExpansionAPK_DownloaderService.class);

                                                                          // The stub is created before the base onCreate runs,
                                                                          // so it exists before onStart can launch the loop
                                                                          // that calls beginDownload or retryDownload.
                                                                          super.                                                        onCreate                             (xSavedInstanceState);                       }

   //-----------------------------------------------------------------------------------

   public
   void onResume()                                                      { if (m_xDownloaderClientStub != null) m_xDownloaderClientStub.connect   (this      );

                                                                          // Connecting on each resume means callbacks arrive
                                                                          // only while this screen is in the foreground.
                                                                          super.                                                        onResume();                                                                       }

   //-----------------------------------------------------------------------------------

   public
   void onStop()                                                        { if (m_xDownloaderClientStub != null) m_xDownloaderClientStub.disconnect(this      );

                                                                          // Callbacks stop while the screen is not visible,
                                                                          // but the base loop keeps running in the background
                                                                          // and stays waiting.
                                                                          super.                                                        onStop();                                                                         }

   //-----------------------------------------------------------------------------------
   //-----------------------------------------------------------------------------------
   //-----------------------------------------------------------------------------------
   // IDownloaderClient
   //-----------------------------------------------------------------------------------

    @Override
    public
    void onServiceConnected(Messenger xMessenger  )                     { info("-------------------------------------------------------------------------------");
                                                                          info("AsuraGooglePlayExpansionAPK_GoogleActivity.onServiceConnected()");
                                                                          info("-------------------------------------------------------------------------------");

                                                                          // Wraps the service's messenger in a proxy so
                                                                          // commands such as setDownloadFlags and
                                                                          // requestContinueDownload can be sent to it.
                                                                          m_xRemoteService = DownloaderServiceMarshaller.CreateProxy   (xMessenger);

                                                                          // Gives the service this stub's messenger, so its
                                                                          // state and progress reports come back to this
                                                                          // activity; the stub must already exist, as it is
                                                                          // what connected.
                                                                          m_xRemoteService.onClientUpdated                             (m_xDownloaderClientStub.getMessenger());
                                                                        }

   //-----------------------------------------------------------------------------------

   @Override
   public
   void onDownloadStateChanged(int iNewState     )                      { int    iStateTextID         = Helpers.getDownloaderStringResourceIDFromState(iNewState);
                                                                          // The readable state text is used only for logging;
                                                                          // the UI status is set further down from the same
                                                                          // resource ID.
                                                                          String xStateText           = Asura.getApplication().getResources(       ).getString                            (iStateTextID);

                                                                          info("-------------------------------------------------------------------------------");
                                                                          info("AsuraGooglePlayExpansionAPK_GoogleActivity.onDownloadStateChanged(): iNewState = \"" + xStateText + "\" (" + iNewState + ")");
                                                                          info("-------------------------------------------------------------------------------");


                                                                          // Repeats of the last handled state are skipped, so
                                                                          // a second STATE_FAILED report, for example, does
                                                                          // not stack a second failure dialog.
                                                                          if (m_iState != iNewState)
                                                                          {
                                                                              m_iState                 = iNewState;

                                                                              // Defaults are a visible, determinate bar. Cases
                                                                              // change only what differs, and the paused states
                                                                              // keep the defaults, so the bar keeps showing the
                                                                              // last progress.
                                                                              boolean                             bProgressBarVisible = true;
                                                                              boolean                             bIsIndeterminate    = false;

                                                                              // The status text is updated for every new state
                                                                              // before the switch, so failures and pauses also
                                                                              // show their text.
                                                                              AsuraGooglePlayExpansionAPK.updateDownloadUIStatusText              (Helpers.getDownloaderStringResourceIDFromState(iNewState));

                                                                              switch (iNewState)
                                                                              {
                                                                                  // Idle keeps the bar visible but indeterminate,
                                                                                  // since nothing can be measured yet.
                                                                                  case IDownloaderClient.STATE_IDLE:
                                                                                  {
                                                                                      bIsIndeterminate        = true;
                                                                                      break;
                                                                                  }

                                                                                  // Connecting and fetching the URL have no byte count
                                                                                  // yet, so the bar spins indeterminately.
                                                                                  case IDownloaderClient.STATE_CONNECTING:
                                                                                  case IDownloaderClient.STATE_FETCHING_URL:
                                                                                  {
                                                                                      bProgressBarVisible     = true;
                                                                                      bIsIndeterminate        = true;
                                                                                      break;
                                                                                  }

                                                                                  // The bar stays determinate here, and
                                                                                  // onDownloadProgress fills it with the overall
                                                                                  // progress and total.
                                                                                  case IDownloaderClient.STATE_DOWNLOADING:
                                                                                  {
                                                                                      bProgressBarVisible     = true;
                                                                                      break;
                                                                                  }

                                                                                  // Each failure hides the bar and shows the base
                                                                                  // class's retry-or-quit dialog, which also puts the
                                                                                  // loop into waiting; Retry then calls retryDownload
                                                                                  // above.
                                                                                  case IDownloaderClient.STATE_FAILED_CANCELED:
                                                                                  case IDownloaderClient.STATE_FAILED:
                                                                                  case IDownloaderClient.STATE_FAILED_FETCHING_URL:
                                                                                  case IDownloaderClient.STATE_FAILED_UNLICENSED:
                                                                                  {
                                                                                      bProgressBarVisible = false;
                                                                                      displayDownloadFailedMessage(AsuraConfig.getGooglePlayExpansionAPKTextIDDownloadFailDescription());
                                                                                      break;
                                                                                  }

                                                                                  // The service is paused until cellular use is
                                                                                  // allowed, so the user is asked; the loop stays
                                                                                  // waiting throughout.
                                                                                  case IDownloaderClient.STATE_PAUSED_NEED_CELLULAR_PERMISSION:
                                                                                  case IDownloaderClient.STATE_PAUSED_WIFI_DISABLED_NEED_CELLULAR_PERMISSION:
                                                                                  {
                                                                                      bProgressBarVisible     = false;
                                                                                      displayCellOptionsMessage();
                                                                                      break;
                                                                                  }

                                                                                  // Moves the base loop to IS_TARGET_VALID, which the
                                                                                  // polling loop picks up within about a second; it
                                                                                  // then validates the files and mounts them, or
                                                                                  // downloads again if validation fails.
                                                                                  case IDownloaderClient.STATE_COMPLETED:
                                                                                  {
                                                                                      bProgressBarVisible     = false;
                                                                                      super        .                      setState                                (State.IS_TARGET_VALID);
                                                                                      break;
                                                                                  }

                                                                                  // These pauses need no action here, so the bar keeps
                                                                                  // its default visible, determinate look with the
                                                                                  // last progress shown.
                                                                                  case IDownloaderClient.STATE_PAUSED_BY_REQUEST:
                                                                                  case IDownloaderClient.STATE_PAUSED_ROAMING:
                                                                                  case IDownloaderClient.STATE_PAUSED_SDCARD_UNAVAILABLE:
                                                                                  {
                                                                                      break;
                                                                                  }

                                                                                  // Any other state reported by the library shows a
                                                                                  // visible, spinning bar.
                                                                                  default:
                                                                                  {
                                                                                      bIsIndeterminate   = true;
                                                                                      bProgressBarVisible = true;
                                                                                  }
                                                                              }

                                                                              // The bar is applied once per state change, after
                                                                              // the switch has settled both flags.
                                                                              AsuraGooglePlayExpansionAPK.updateDownloadUIProgressBarVisibility   (bProgressBarVisible, bIsIndeterminate);
                                                                          }
                                                                        }

   //-----------------------------------------------------------------------------------

   @Override
   public
   void onDownloadProgress(DownloadProgressInfo xProgress)              { AsuraGooglePlayExpansionAPK.updateDownloadUIProgressBar(xProgress.mOverallProgress,  xProgress.mOverallTotal);                        }

   //-----------------------------------------------------------------------------------
   //-----------------------------------------------------------------------------------
   //-----------------------------------------------------------------------------------
   // Android resource updating.
   //-----------------------------------------------------------------------------------

   public void onConfigurationChanged(Configuration xNewConfig)         { super.onConfigurationChanged(xNewConfig);                    }

   //-----------------------------------------------------------------------------------
}                                                                                         // class  AsuraGooglePlayExpansionAPK_GoogleActivity
