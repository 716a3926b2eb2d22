/*
 * Makes sure an app's expansion asset files are delivered, current and valid, then mounts them, by
 * running a polling state machine on a background AsyncTask behind a startup screen. The loop
 * reads one volatile state field, which is also written by dialog buttons on the UI thread and by
 * subclasses' download callbacks. Steps that need the user or a download park the loop in
 * WAITING_FOR_EXTERNAL_STATE_CHANGE until another writer moves it on. Subclasses decide freshness,
 * and how a download starts or retries, through isUpToDate, beginDownload and retryDownload.
 * onStart launches the task, onDestroy cancels it, and a quit also finishes the main activity.
 */
package com.velsatia.asura.googleplay.expansionapk;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Looper;

import com.google.android.vending.expansion.downloader.DownloadProgressInfo;
import com.velsatia.asura.Asura;
import com.velsatia.asura.AsuraConfig;

/**
 * A subclass's beginDownload and retryDownload return true once a download is under way. The loop
 * then waits until that subclass calls setState itself, typically with IS_TARGET_VALID when its
 * download ends. isUpToDate runs on the loop's background thread, so it may block, for example on
 * a network request.
 */
abstract public class AsuraGooglePlayExpansionAPK_Activity extends Activity
{
    /**
     * Steps of the loop in handleStates. The declared order follows the first-run path, though a
     * state may jump back, for instance from IS_TARGET_VALID to BEGIN_DOWNLOAD when validation
     * fails.
     */
    enum State
    {
        /**
         * Starting value of m_eState; its only step is to move on to DOES_TARGET_EXIST.
         */
        INITIALISING,
        DOES_TARGET_EXIST,
        IS_TARGET_UP_TO_DATE,
        /**
         * Entered both for files already present and after a subclass reports that its download
         * has ended.
         */
        IS_TARGET_VALID,
        BEGIN_DOWNLOAD,
        RETRY_DOWNLOAD,
        /**
         * Mounts the files and ends the screen; the Keep button of the out-of-date dialog reaches
         * it without passing validation.
         */
        DOWNLOAD_SUCCESSFUL,
        /**
         * Has no step of its own: the loop sleeps here until a dialog button or a download
         * callback writes another state.
         */
        WAITING_FOR_EXTERNAL_STATE_CHANGE,
        /**
         * Finishes this screen, and onDestroy then finishes the main activity too.
         */
        QUIT_APPLICATION,
    }

    //-----------------------------------------------------------------------------------

    protected void    info                                    (String xString)      { Asura.OutputToDebugger.info("\t" + xString); }

    //-----------------------------------------------------------------------------------
    // State stuff...
    //-----------------------------------------------------------------------------------

    protected void   setState                                (State eState)        { m_eState = eState;                           }

    //-----------------------------------------------------------------------------------

    protected void   displayDownloadOutOfDateMessage         ()
    {
                         // Inside the Runnable below, this refers to the Runnable, so the Activity
                         // is captured here to serve as the dialog's context.
                         final Activity activity = this;

        // The loop calls this from its background thread, but dialogs must be built and shown on
        // the UI thread, so the work is posted there.
        runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                AlertDialog.Builder xBuilder   = new AlertDialog.Builder(activity);
                int                 iIconID    = AsuraConfig.getProjectIcon();

                // Not cancellable: if back or an outside tap could dismiss it, no button handler
                // would run and the loop would stay waiting with nothing to move it on.
                xBuilder.setCancelable       (false);
                xBuilder.setInverseBackgroundForced(true);
                xBuilder.setIcon             (iIconID);
                xBuilder.setTitle            ("Asset file out-of-date");
                xBuilder.setMessage          ("You're current assets are out-of-date - do you want to replace them?");

                xBuilder.setPositiveButton("Yes - Replace", new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int id)
                    {
                        // Replace goes back through beginDownload, so the existing files are
                        // fetched again.
                        setState(State.BEGIN_DOWNLOAD);
                    }
                });

                xBuilder.setNegativeButton("No - Keep", new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int id)
                    {
                        // Keep jumps straight to DOWNLOAD_SUCCESSFUL, so the current files are
                        // mounted without the IS_TARGET_VALID zip check.
                        setState(State.DOWNLOAD_SUCCESSFUL);
                    }
                });

                AlertDialog xDialog = xBuilder.create();
                            xDialog.show();
            }
        });

        // Runs on the calling thread once the dialog is posted and parks the loop; the state stays
        // there until a button's handler writes the next one.
        setState(State.WAITING_FOR_EXTERNAL_STATE_CHANGE);
    }

    //-----------------------------------------------------------------------------------

    protected void   displayDownloadFailedMessage           (int iMessageID)
    {
                         // Captured for the same reason as in the out-of-date dialog. This method
                         // is called from the loop and also from a subclass's download callback.
                         final Activity activity = this;

        runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                AlertDialog.Builder xBuilder   = new AlertDialog.Builder(activity);
                int                 iIconID    = AsuraConfig.getProjectIcon();
                // The title and button labels are string resource IDs from AsuraConfig; only the
                // message ID comes from the caller, and every shown caller passes the
                // download-fail description.
                int                 iTitleID   = AsuraConfig.getGooglePlayExpansionAPKTextIDDownloadFailed();

                // Not cancellable for the same reason as the out-of-date dialog: only Retry or
                // Quit can move the loop out of waiting.
                xBuilder.setCancelable       (false);
                xBuilder.setInverseBackgroundForced(true);
                xBuilder.setIcon             (iIconID);
                xBuilder.setTitle            (iTitleID);
                xBuilder.setMessage          (iMessageID);

                xBuilder.setPositiveButton(AsuraConfig.getGooglePlayExpansionAPKTextIDRetry(), new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int id)
                    {
                        // Retry goes through retryDownload rather than beginDownload; if that also
                        // returns false, this dialog is shown again.
                        setState(State.RETRY_DOWNLOAD);
                    }
                });

                xBuilder.setNegativeButton(AsuraConfig.getGooglePlayExpansionAPKTextIDQuit(), new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int id)
                    {
                        // The loop then finishes this screen, and onDestroy sees QUIT_APPLICATION
                        // and finishes the main activity as well.
                        setState(State.QUIT_APPLICATION);
                    }
                });

                AlertDialog xDialog = xBuilder.create();
                            xDialog.show();
            }
        });

        // As with the out-of-date dialog, the loop waits here until a button is pressed.
        setState(State.WAITING_FOR_EXTERNAL_STATE_CHANGE);
    }

    //-----------------------------------------------------------------------------------

    protected void   handleStates                          ()
    {
                        // Runs the state machine off the UI thread, so the checks, validation and
                        // mounting done by each state never block it. The Boolean result is true
                        // once mounted and false on quit or cancel, but nothing reads it.
                        m_xStateTask = new  AsyncTask<Object, DownloadProgressInfo, Boolean>()
                        {
                            // The method is synchronized on the task instance because the waiting
                            // state calls wait, which throws IllegalMonitorStateException unless
                            // the thread holds that object's monitor. wait releases the monitor
                            // while it sleeps.
                            synchronized protected Boolean doInBackground(Object... params)
                            {
                            // Lets handlers be created on this background thread; a reused pool thread has its looper already.

                            if (Looper.myLooper() == null) Looper.prepare();

                            // Only DOWNLOAD_SUCCESSFUL and QUIT_APPLICATION leave this loop, or the
                            // screen's onDestroy cancelling the task. Every other state hands on
                            // to another.
                            while (!isCancelled())
                            {
                                // m_eState is volatile, so each pass rereads the latest value
                                // written by the UI thread or a callback. Trace of a first run
                                // with nothing delivered: INITIALISING, DOES_TARGET_EXIST,
                                // BEGIN_DOWNLOAD, then WAITING_FOR_EXTERNAL_STATE_CHANGE while the
                                // download runs. The subclass then reports completion with
                                // IS_TARGET_VALID, which leads to DOWNLOAD_SUCCESSFUL, which
                                // mounts the files and returns.
                                switch (m_eState)
                                {
                                    case INITIALISING:
                                    {
                                        setState(State.DOES_TARGET_EXIST);
                                        break;
                                    }

                                    // ------------------------------------------------------------------------------------------------------

                                    case DOES_TARGET_EXIST:
                                    {
                                        // Delivered files go on to the freshness and validity
                                        // checks; otherwise a download starts at once.
                                        if (AsuraGooglePlayExpansionAPK.haveFilesBeenDelivered())
                                        {
                                            setState(State.IS_TARGET_UP_TO_DATE);
                                        }
                                        else
                                        {
                                            setState(State.BEGIN_DOWNLOAD);
                                        }
                                        break;
                                    }

                                    // ------------------------------------------------------------------------------------------------------

                                    case IS_TARGET_UP_TO_DATE:
                                    {
                                        // The subclass's check runs here, off the UI thread. A
                                        // stale result does not choose the next state; it hands
                                        // that choice to the user.
                                        if (isUpToDate())
                                        {
                                            setState(State.IS_TARGET_VALID);
                                        }
                                        else
                                        {
                                            // There is no setState here: the dialog method sets
                                            // the waiting state itself, and its buttons choose
                                            // between BEGIN_DOWNLOAD and DOWNLOAD_SUCCESSFUL.
                                            displayDownloadOutOfDateMessage();
                                        }
                                        break;
                                    }

                                    // ------------------------------------------------------------------------------------------------------

                                    case IS_TARGET_VALID:
                                    {
                                        // A failed check does not end the task. It downloads
                                        // again, and that download returns here when the subclass
                                        // reports it has ended.
                                        if (AsuraGooglePlayExpansionAPK.validateZipFiles())
                                        {
                                            setState(State.DOWNLOAD_SUCCESSFUL);
                                        }
                                        else
                                        {
                                            setState(State.BEGIN_DOWNLOAD);
                                        }
                                        break;
                                    }

                                    // ------------------------------------------------------------------------------------------------------

                                    case BEGIN_DOWNLOAD:
                                    {
                                        // true means the subclass has started a download and will
                                        // write the next state from its own callback; false puts
                                        // up the retry-or-quit dialog.
                                        if (beginDownload())
                                        {
                                            setState(State.WAITING_FOR_EXTERNAL_STATE_CHANGE);
                                        }
                                        else
                                        {
                                            displayDownloadFailedMessage(AsuraConfig.getGooglePlayExpansionAPKTextIDDownloadFailDescription());
                                        }
                                        break;
                                    }

                                    // ------------------------------------------------------------------------------------------------------

                                    case RETRY_DOWNLOAD:
                                    {
                                        // Works the same way as BEGIN_DOWNLOAD; a failure here
                                        // leads to the same dialog, so Retry can be pressed
                                        // repeatedly.
                                        if (retryDownload())
                                        {
                                            setState(State.WAITING_FOR_EXTERNAL_STATE_CHANGE);
                                        }
                                        else
                                        {
                                            displayDownloadFailedMessage(AsuraConfig.getGooglePlayExpansionAPKTextIDDownloadFailDescription());
                                        }
                                        break;
                                    }

                                    // ------------------------------------------------------------------------------------------------------

                                    case DOWNLOAD_SUCCESSFUL:
                                    {
                                        // We have files! Mount up and prepare for launch.

                                        AsuraGooglePlayExpansionAPK.mountZipFiles();

                                        // The mount runs before finish, so the files are ready by
                                        // the time this screen closes; returning ends
                                        // doInBackground.
                                        finish();
                                        return true;
                                    }

                                    // ------------------------------------------------------------------------------------------------------

                                    case WAITING_FOR_EXTERNAL_STATE_CHANGE:
                                    {
                                        try
                                        {
                                            // Returns after at most 1000 ms. A state written
                                            // elsewhere, or a cancel, is therefore acted on within
                                            // about a second, since cancel(false) does not
                                            // interrupt this wait.
                                            wait(1000);
                                        }
                                        catch (Exception xException)
                                        {
                                            // An interruption lands here; it is only logged, and
                                            // the loop carries on with its next pass.
                                            Asura.OutputToDebugger.error("handleStates(): WAITING_FOR_EXTERNAL_STATE_CHANGE - " + xException);
                                        }
                                        break;
                                    }

                                    // ------------------------------------------------------------------------------------------------------

                                    case QUIT_APPLICATION:
                                    {
                                        // onDestroy, which follows finish, sees this state and
                                        // also finishes the main activity.
                                        finish();
                                        return false;
                                    }
                                }
                            }
                            // Reached only once the task has been cancelled, since every other
                            // exit is a return inside the switch.
                            return false;
                        }
                    }.execute();
    }

    //-----------------------------------------------------------------------------------

    protected    abstract
    Boolean      beginDownload                               ();

    //-----------------------------------------------------------------------------------

    protected    abstract
    boolean      isUpToDate                                  ();

    //-----------------------------------------------------------------------------------

    protected    abstract
    Boolean      retryDownload                               ();

    //-----------------------------------------------------------------------------------

    private   volatile State m_eState                                = State.INITIALISING;
    /**
     * Stays null until the first onStart, which uses that to launch the task once per activity
     * instance; onDestroy cancels it.
     */
    private   AsyncTask<Object, DownloadProgressInfo, Boolean> m_xStateTask = null;

    //-----------------------------------------------------------------------------------
    // Activity lifecycle event handling
    //-----------------------------------------------------------------------------------

    @Override
    public
    void onCreate(Bundle xSavedInstanceState)                            { info("-------------------------------------------------------------------------------");
                                                                           // The intent's action may be null, which string
                                                                           // concatenation prints as "null" rather than
                                                                           // failing.
                                                                           info("AsuraGooglePlayExpansionAPK_Activity.onCreate() (intent: " + getIntent().getAction() + ")");
                                                                           info("-------------------------------------------------------------------------------");

                                                                           super.onCreate(xSavedInstanceState);

                                                                           // Runs after super.onCreate and before onStart
                                                                           // launches the loop, so the shared download UI is
                                                                           // set up before any state or callback updates it.
                                                                           AsuraGooglePlayExpansionAPK.initialiseDownloadUI(this);                                                        }

    //-----------------------------------------------------------------------------------

    protected
    void onStart()                                                       { info("-------------------------------------------------------------------------------");
                                                                           info("AsuraGooglePlayExpansionAPK_Activity.onStart() (intent: " + getIntent().getAction() + ")");
                                                                           info("-------------------------------------------------------------------------------");

                                                                           // The first onStart launches the state task, which
                                                                           // runs until the screen is done or destroyed; a later
                                                                           // onStart finds it running.
                                                                           if (m_xStateTask == null) handleStates();
                                                                           super.onStart();
                                                                         }

    //-----------------------------------------------------------------------------------

    protected
    void onResume()                                                      { info("-------------------------------------------------------------------------------");
                                                                           info("AsuraGooglePlayExpansionAPK_Activity.onResume() (intent: " + getIntent().getAction() + ")");
                                                                           info("-------------------------------------------------------------------------------");

                                                                           super.onResume();
                                                                         }

    //-----------------------------------------------------------------------------------

    protected
    void onStop()                                                        { info("-------------------------------------------------------------------------------");
                                                                           info("AsuraGooglePlayExpansionAPK_Activity.onStop()");
                                                                           info("-------------------------------------------------------------------------------");

                                                                           // Only logs here; the Google subclass disconnects
                                                                           // its downloader stub in its own onStop before
                                                                           // calling this.
                                                                           super.onStop();                                                                                               }

    //-----------------------------------------------------------------------------------

    protected
    void onDestroy()                                                     { info("-------------------------------------------------------------------------------");
                                                                           info("AsuraGooglePlayExpansionAPK_Activity.onDestroy()");
                                                                           info("-------------------------------------------------------------------------------");

                                                                           super.onDestroy();

                                                                           // A screen destroyed while its loop waits lets the
                                                                           // loop end, so the next screen's task can run.
                                                                           if (m_xStateTask != null) m_xStateTask.cancel(false);

                                                                           // Choosing Quit therefore closes the app's main
                                                                           // activity too, not just this screen.
                                                                           if (m_eState == State.QUIT_APPLICATION)
                                                                           {
                                                                              Asura.getMainActivity().finish();
                                                                           }
                                                                         }

    //-----------------------------------------------------------------------------------

    public
    void onBackPressed()                                                 { info("-------------------------------------------------------------------------------");
                                                                           // super.onBackPressed is not called, so the back key
                                                                           // only logs and the screen stays open. The screen
                                                                           // closes only when the loop finishes or the user
                                                                           // makes a dialog choice.
                                                                           info("AsuraGooglePlayExpansionAPK_Activity.onBackPressed()");
                                                                           info("-------------------------------------------------------------------------------");


                                                                         }

    //-----------------------------------------------------------------------------------
}
