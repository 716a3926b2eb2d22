/*
 * Checks the expansion-file flow end to end against a loopback HTTP server that serves a two-entry
 * zip and answers 404 to the first m_xMissing GET requests, while m_xGets counts every GET it
 * receives. Each case calls downloadExpansionAPK, takes the activity it started, builds that
 * activity with Robolectric and waits for it to finish, then looks for the setPathsForExpansionAPK
 * line among the engine calls. The HTTP case also covers files that are up to date, older than the
 * server's copy or corrupt. The Google case starts the download service by hand and drives it
 * through its dialogs. The service controller is kept in a field so that @After can destroy it
 * together with the server.
 */
package com.velsatia.asura.googleplay.expansionapk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.android.vending.expansion.downloader.DownloadProgressInfo;
import com.google.android.vending.expansion.downloader.IDownloaderClient;
import com.google.android.vending.expansion.downloader.impl.DownloaderService;
import com.sun.net.httpserver.HttpServer;
import com.velsatia.asura.AsuraTestCase;
import com.velsatia.guns4hire.R;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;

public class AsuraGooglePlayExpansionAPKTest extends AsuraTestCase
{
    /**
     * Millisecond timestamp matching the Last-Modified header the server sends; subtracting 60000
     * makes a local file one minute older than the server's copy.
     */
    private static final long liSERVER_TIME = 1700000000000L;
    private HttpServer m_xServer;
    /**
     * Counts only GET requests, because the handler adds 0 for HEAD, so a count that stays the
     * same shows that nothing was downloaded.
     */
    private final AtomicInteger m_xGets = new AtomicInteger();
    /**
     * Number of GET requests still to be answered with 404; each GET decrements it, and any value
     * of zero or below means the file is served.
     */
    private final AtomicInteger m_xMissing = new AtomicInteger();
    /**
     * The exact bytes the server returns; tests compare the downloaded file against them.
     */
    private byte[] m_abZip;
    private String m_szURL;
    /**
     * Null unless runService ran, which is why stop checks it before destroying.
     */
    private ServiceController<AsuraGooglePlayExpansionAPK_DownloaderService> m_xService;

    /**
     * Builds an in-memory zip with entries data/a.txt and data/b.txt, each holding its own name
     * followed by szContent, encoded with the platform charset.
     */
    private static byte[] zip(String szContent) throws IOException
    {
        ByteArrayOutputStream xBytes = new ByteArrayOutputStream();
        // Closing the ZipOutputStream writes the central directory, so the array is only a
        // readable zip when it is taken after this block ends.
        try (ZipOutputStream xZip = new ZipOutputStream(xBytes))
        {
            for (String szName : new String[] {"data/a.txt", "data/b.txt"})
            {
                xZip.putNextEntry(new ZipEntry(szName));
                xZip.write((szName + szContent).getBytes());
            }
        }
        return xBytes.toByteArray();
    }

    /** A local HTTP server at a port the system picks: the main file, missing for the first m_xMissing requests. */
    @Before
    public void serve() throws IOException
    {
        // Makes Environment report external storage as mounted for the code under test before any
        // test runs.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        m_abZip = zip("expansion");
        // Port 0 lets the system choose a free port, and a backlog of 0 uses the system default.
        m_xServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        m_xServer.createContext("/", xExchange ->
        {
            boolean bHead = xExchange.getRequestMethod().equals("HEAD");
            // HEAD is always found, and because of the short circuit it never touches m_xMissing.
            // For example, with m_xMissing at 1 the first GET reads 1 and gets a 404 (counter now
            // 0), and the second GET reads 0 and gets the file.
            boolean bFound = bHead || m_xMissing.getAndDecrement() <= 0;
            m_xGets.addAndGet(bHead ? 0 : 1);
            xExchange.getResponseHeaders().add("Last-Modified", "Tue, 14 Nov 2023 22:13:20 GMT");
            // A length of -1 sends no body for HEAD, while 0 sends the 404 with an empty chunked
            // body.
            xExchange.sendResponseHeaders(bFound ? 200 : 404, bHead ? -1 : bFound ? m_abZip.length : 0);
            if (bFound && !bHead)
            {
                xExchange.getResponseBody().write(m_abZip);
            }
            xExchange.close();
        });
        m_xServer.start();
        // Built from the address and port the server actually bound, because the port is only
        // known after binding.
        m_szURL = "http://" + m_xServer.getAddress().getHostString() + ":" + m_xServer.getAddress().getPort() + "/main.obb";
    }

    @After
    public void stop()
    {
        // A delay of 0 stops the server without waiting for exchanges that are still open.
        m_xServer.stop(0);
        if (m_xService != null)
        {
            m_xService.destroy();
        }
    }

    /**
     * Requires downloadExpansionAPK to succeed and the host activity to have started xClass, then
     * builds that screen from the same intent and runs it to the resumed state; the controller is
     * returned so callers can drive the lifecycle.
     */
    private <T extends Activity> ActivityController<T> screen(Class<T> xClass, int iMain, int iPatch, String szURL)
    {
        assertTrue(AsuraGooglePlayExpansionAPK.downloadExpansionAPK(iMain, iPatch, szURL));
        Intent xIntent = shadowOf(m_xActivity).getNextStartedActivity();
        assertEquals(xClass.getName(), xIntent.getComponent().getClassName());
        return Robolectric.buildActivity(xClass, xIntent).setup();
    }

    /**
     * Waits for the screen to finish itself, then expects the engine call to carry the main path,
     * a space and the patch path, or nothing after the space when there is no patch.
     */
    private void mountedOnce(Activity xScreen) throws InterruptedException
    {
        assertTrue(waitFor(xScreen::isFinishing));
        String szPatch = AsuraGooglePlayExpansionAPK.getPatchFilename();
        assertTrue(engine().contains("AsuraLib.setPathsForExpansionAPK " + AsuraGooglePlayExpansionAPK.getMainFilename() + " " + (szPatch.isEmpty() ? "" : szPatch)));
    }

    @Test
    public void namesFollowTheVersionsAndAnHTTPPathPicksTheHTTPScreen()
    {
        // Main version 3, patch version 2 and an empty URL: the names come from the versions, and
        // the Google screen is chosen.
        assertTrue(AsuraGooglePlayExpansionAPK.downloadExpansionAPK(3, 2, ""));
        // The obb folder under external storage, named after the package.
        String szFolder = Environment.getExternalStorageDirectory() + "/Android/obb/com.velsatia.guns4hire/";
        assertEquals(szFolder + "main.3.com.velsatia.guns4hire.obb", AsuraGooglePlayExpansionAPK.getMainFilename());
        assertEquals(szFolder + "patch.2.com.velsatia.guns4hire.obb", AsuraGooglePlayExpansionAPK.getPatchFilename());
        assertEquals(AsuraGooglePlayExpansionAPK_GoogleActivity.class.getName(), shadowOf(m_xActivity).getNextStartedActivity().getComponent().getClassName());
        // Patch version 0 gives an empty patch name, and an http URL selects the HTTP screen
        // instead.
        assertTrue(AsuraGooglePlayExpansionAPK.downloadExpansionAPK(3, 0, "http://localhost/main.obb"));
        assertEquals("", AsuraGooglePlayExpansionAPK.getPatchFilename());
        assertEquals(AsuraGooglePlayExpansionAPK_HttpActivity.class.getName(), shadowOf(m_xActivity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void httpDownloadsChecksAndMountsAndKeepsOrReplacesWhatIsThere() throws Exception
    {
        // The first GET gets a 404, so finishing the screen proves that the download was retried.
        m_xMissing.set(1);
        Activity xScreen = screen(AsuraGooglePlayExpansionAPK_HttpActivity.class, 1, 0, m_szURL).get();
        assertEquals("Guns 4 Hire", ((TextView) xScreen.findViewById(R.id.appText)).getText().toString());
        mountedOnce(xScreen);
        // The missing file was tried again.
        assertEquals(2, m_xGets.get());
        File xMain = new File(AsuraGooglePlayExpansionAPK.getMainFilename());
        assertArrayEquals(m_abZip, Files.readAllBytes(xMain.toPath()));
        assertEquals("Downloading game data…", ((TextView) xScreen.findViewById(R.id.statusText)).getText().toString());
        // The progress bar's maximum is the file size in units of 256 bytes (a right shift by 8).
        assertEquals(m_abZip.length >> 8, ((ProgressBar) xScreen.findViewById(R.id.progressBar)).getMax());

        // As new as the server's: mounted with no download.
        mountedOnce(screen(AsuraGooglePlayExpansionAPK_HttpActivity.class, 1, 0, m_szURL).get());
        // The count is unchanged: a file as new as the server's is mounted without any GET.
        assertEquals(2, m_xGets.get());

        // Older: the user leaves and comes back, the screen is rebuilt while it asks, and the user
        // keeps it.
        xMain.setLastModified(liSERVER_TIME - 60000);
        // The local file is a minute older than the server's, so the screen asks before
        // downloading.
        ActivityController<AsuraGooglePlayExpansionAPK_HttpActivity> xAsk = screen(AsuraGooglePlayExpansionAPK_HttpActivity.class, 1, 0, m_szURL);
        assertTrue(waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing()));
        AlertDialog xAsked = ShadowAlertDialog.getLatestAlertDialog();
        // Leaves and returns, then recreates the activity while the question is open; the check
        // after this expects a new dialog to be shown, not the old one.
        xAsk.pause().stop().restart().resume().recreate();
        assertTrue(waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != xAsked && ShadowAlertDialog.getLatestAlertDialog().isShowing()));
        // The negative button keeps the older file, so mounting follows without a GET.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        mountedOnce(xAsk.get());
        assertEquals(2, m_xGets.get());

        // Older: the user replaces it.
        xMain.setLastModified(liSERVER_TIME - 60000);
        Activity xReplace = screen(AsuraGooglePlayExpansionAPK_HttpActivity.class, 1, 0, m_szURL).get();
        assertTrue(waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing()));
        // The positive button replaces the file, which costs exactly one more GET.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        mountedOnce(xReplace);
        assertEquals(3, m_xGets.get());

        // Corrupt: downloaded again.
        Files.write(xMain.toPath(), new byte[] {1, 2, 3});
        // A three-byte file is not a valid zip, so it is fetched again without asking and the
        // server's bytes are written back.
        mountedOnce(screen(AsuraGooglePlayExpansionAPK_HttpActivity.class, 1, 0, m_szURL).get());
        assertEquals(4, m_xGets.get());
        assertArrayEquals(m_abZip, Files.readAllBytes(xMain.toPath()));
    }

    /**
     * Polls until the latest dialog is showing with exactly this title, then returns that dialog.
     */
    private static AlertDialog dialogTitled(String szTitle) throws InterruptedException
    {
        assertTrue(waitFor(() ->
        {
            AlertDialog xDialog = ShadowAlertDialog.getLatestAlertDialog();
            return xDialog != null && xDialog.isShowing() && szTitle.equals(shadowOf(xDialog).getTitle().toString());
        }));
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /** What the host does: it runs the download service that the screen or an alarm started. */
    private void runService()
    {
        // Stands in for the system: it takes the service start that the screen or the alarm
        // requested, checks its class, then creates the service and sends one start command with
        // flags 0 and start id 1.
        Intent xStarted = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(AsuraGooglePlayExpansionAPK_DownloaderService.class.getName(), xStarted.getComponent().getClassName());
        m_xService = Robolectric.buildService(AsuraGooglePlayExpansionAPK_DownloaderService.class, xStarted).create().startCommand(0, 1);
    }

    @Test
    public void googleDownloaderReportsTheRefusedLicenceAndPausesForCellularUntilQuit() throws Exception
    {
        // With no download started yet, an alarm must not start the service.
        AsuraGooglePlayExpansionAPK_AlarmReceiver xAlarm = new AsuraGooglePlayExpansionAPK_AlarmReceiver();
        xAlarm.onReceive(m_xActivity, new Intent());
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());

        // Main and patch version 1 with an empty URL open the Google screen.
        ActivityController<AsuraGooglePlayExpansionAPK_GoogleActivity> xController = screen(AsuraGooglePlayExpansionAPK_GoogleActivity.class, 1, 1, "");
        Activity xScreen = xController.get();
        // Peek rather than take, so that runService can still take this intent.
        assertTrue(waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService() != null));
        runService();
        AlertDialog xFailed = dialogTitled("Download failed");
        // The positive button retries; the licence is refused again, so a new failure dialog
        // appears.
        xFailed.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Retry connects again, and the refused licence shows the dialog again.
        assertTrue(waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != xFailed && ShadowAlertDialog.getLatestAlertDialog().isShowing()));
        assertEquals("Download failed because you may not have purchased this app", ((TextView) xScreen.findViewById(R.id.statusText)).getText().toString());
        // Back does not close the screen while it reports the failure.
        xScreen.onBackPressed();
        assertFalse(xScreen.isFinishing());

        // The service reports that it is paused until cellular data is allowed.
        m_xService.get().notifyState(IDownloaderClient.STATE_PAUSED_NEED_CELLULAR_PERMISSION);
        dialogTitled("Wi-Fi is not available").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // Accepting the Wi-Fi dialog leaves the service's flags at 1.
        assertEquals(1, m_xService.get().m_iFlags);
        // Total 3 << 20 = 3145728 bytes and progress 3 << 19 = 1572864 bytes, shown as 3.00MB and
        // 1.50MB.
        m_xService.get().notifyProgress(new DownloadProgressInfo(3 << 20, 3 << 19, 0, 0));
        idle();
        assertEquals("1.50MB / 3.00MB", ((TextView) xScreen.findViewById(R.id.progressAsFraction)).getText().toString());
        // Progress is also in 256-byte units: 1572864 >> 8 = 6144.
        assertEquals((3 << 19) >> 8, ((ProgressBar) xScreen.findViewById(R.id.progressBar)).getProgress());

        // An alarm starts the unfinished download again.
        xAlarm.onReceive(m_xActivity, new Intent());
        // The download is unfinished now, so the alarm starts the service again.
        assertEquals(AsuraGooglePlayExpansionAPK_DownloaderService.class.getName(), shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getComponent().getClassName());

        // The negative button on the failure dialog quits, which finishes the screen.
        dialogTitled("Download failed").getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        assertTrue(waitFor(xScreen::isFinishing));
        xController.pause().stop().destroy();
        // Destroying the screen after it quit also finishes the host activity.
        assertTrue(m_xActivity.isFinishing());
    }

    @Test
    public void googleScreenMountsDeliveredValidFiles() throws Exception
    {
        // Called only to set the file names for versions 1 and 1; its result is not checked here.
        AsuraGooglePlayExpansionAPK.downloadExpansionAPK(1, 1, "");
        for (String szPath : new String[] {AsuraGooglePlayExpansionAPK.getMainFilename(), AsuraGooglePlayExpansionAPK.getPatchFilename()})
        {
            // The obb folder may not exist yet in the test's storage, so it is created before
            // writing.
            new File(szPath).getParentFile().mkdirs();
            Files.write(new File(szPath).toPath(), m_abZip);
        }
        // Both files are present and are valid zips, so the Google screen mounts them with no
        // download.
        mountedOnce(screen(AsuraGooglePlayExpansionAPK_GoogleActivity.class, 1, 1, "").get());
    }
}
