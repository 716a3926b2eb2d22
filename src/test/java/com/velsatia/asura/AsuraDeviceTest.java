/*
 * Checks Asura's device-facing helpers under Robolectric: asset lookup, memory and system info,
 * network type, locale, phone and storage details, and the intents the app starts. Each test sets
 * device state through a Robolectric shadow or the default locale, then calls an Asura static. It
 * then checks a return value, the "Asura" log tag, the engine log lines or the next activity
 * started. The default locale is JVM-wide, so each test that changes it restores it in a finally
 * block.
 */
package com.velsatia.asura;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.os.Build;
import android.os.Environment;

import java.util.Locale;

import org.junit.Test;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;

public class AsuraDeviceTest extends AsuraTestCase
{
    @Test
    public void assetsAreFoundInTheAPKUnderTheirFixedNameAndAMissingOneIsLogged()
    {
        // The name has backslashes and capitals yet still resolves; 49 is the byte length of the
        // packaged asset.
        AssetFileDescriptor xAsset = Asura.getAssetDescriptor("Data\\Intro.MP4");
        assertEquals(49, xAsset.getLength());
        assertNull(Asura.getAssetDescriptor("data/none.mp4"));
        // The newest "Asura" line names the missing asset exactly as it was asked for.
        assertEquals("Unable to retrieve asset descriptor for data/none.mp4", ShadowLog.getLogsForTag("Asura").get(ShadowLog.getLogsForTag("Asura").size() - 1).msg);

        // Turkish lowercases a capital I to a dotless i; the name is still found.
        Locale xDefault = Locale.getDefault();
        try
        {
            Locale.setDefault(new Locale("tr", "TR"));
            assertEquals(49, Asura.getAssetDescriptor("DATA\\INTRO.MP4").getLength());
        }
        finally
        {
            Locale.setDefault(xDefault);
        }
    }

    @Test
    public void systemInfoAndMemoryFiguresComeFromTheDevice()
    {
        ActivityManager.MemoryInfo xMemory = new ActivityManager.MemoryInfo();
        // Shifting left by 20 multiplies by 1,048,576, so these are 2048, 800 and 64 MiB, which is
        // why the log lines read 2048Mb, 800Mb and 64Mb.
        xMemory.totalMem = 2048L << 20;
        xMemory.availMem = 800L << 20;
        xMemory.threshold = 64L << 20;
        ActivityManager xManager = (ActivityManager) Asura.getAppContext().getSystemService(Context.ACTIVITY_SERVICE);
        shadowOf(xManager).setMemoryInfo(xMemory);
        Asura.displaySystemInfo();
        assertTrue(logged("Total memory = 2048Mb"));
        assertTrue(logged("Available memory = 800Mb (low-memory threshold = 64Mb)"));
        // Only the label is matched, so the check does not depend on the emulated display size.
        assertTrue(logged("Screen Resolution: "));

        // The first reading of free memory is the baseline for the memory used since.
        xMemory.availMem = 650L << 20;
        shadowOf(xManager).setMemoryInfo(xMemory);
        // 800 − 650 = 150 MiB: the baseline is the 800 MiB reading made after the first
        // setMemoryInfo, not the later 650.
        assertEquals(150L << 20, Asura.getUsedMemory());
    }

    @Test
    public void networkTypeIsNoneWiFiOrMobileWithMobileWinning()
    {
        // Each network() call sets both Wi-Fi and mobile, so it replaces the whole previous state.
        // The results are 0 with neither connected, 1 with Wi-Fi only, and 2 once mobile is
        // connected, even while Wi-Fi is up.
        network(false, false);
        assertEquals(0, Asura.getNetworkConnectionType());
        network(true, false);
        assertEquals(1, Asura.getNetworkConnectionType());
        network(true, true);
        assertEquals(2, Asura.getNetworkConnectionType());
    }

    @Test
    public void localeDetailsPhoneAndExternalStorageComeFromTheDevice()
    {
        Locale xDefault = Locale.getDefault();
        try
        {
            Locale.setDefault(new Locale("fr", "CA"));
            // Clearing the log fixes the engine() indices. Java evaluates the expected value
            // first, so each assert's own getHashID call logs first (entries 0 and 2), and the
            // getter's call follows (entries 1 and 3).
            ShadowLog.clear();
            assertEquals(AsuraLib.getHashID("fr"), Asura.getLanguageCode());
            assertEquals(AsuraLib.getHashID("CA"), Asura.getCountryCode());
            assertEquals("AsuraLib.getHashID fr", engine().get(1));
            assertEquals("AsuraLib.getHashID CA", engine().get(3));
        }
        finally
        {
            Locale.setDefault(xDefault);
        }
        // The details are the device model, the text " running Android ver. ", the release and a
        // trailing newline.
        assertEquals(Build.MODEL + " running Android ver. " + Build.VERSION.RELEASE + "\n", Asura.getPhoneDetails());

        // Only MEDIA_MOUNTED counts as available; a read-only mount does not. The path comes back
        // whatever the state.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        assertTrue(Asura.isExternalStorageAvailable());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED_READ_ONLY);
        assertFalse(Asura.isExternalStorageAvailable());
        assertEquals(Environment.getExternalStorageDirectory().getAbsolutePath(), Asura.getExternalStoragePath());
    }

    @Test
    public void urlsTheStoreAndMailStartTheirIntentsAndQuitFinishesTheMainActivity()
    {
        // idle() runs the main looper so the start reaches the activity before
        // getNextStartedActivity reads it.
        Asura.openURL("https://example.com/news");
        idle();
        Intent xURL = shadowOf(m_xActivity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, xURL.getAction());
        assertEquals("https://example.com/news", xURL.getDataString());
        // An empty URL starts nothing.
        Asura.openURL("");
        idle();
        assertNull(shadowOf(m_xActivity).getNextStartedActivity());

        Asura.openGooglePlay("com.velsatia.guns4hire");
        idle();
        assertEquals("market://details?id=com.velsatia.guns4hire", shadowOf(m_xActivity).getNextStartedActivity().getDataString());

        // The mail is wrapped in a chooser whose EXTRA_INTENT holds the SENDTO intent. Subject and
        // body are percent-encoded: spaces become %20 and the & becomes %26, so it cannot split
        // the query.
        Asura.sendMail("help@example.com", "Bug report", "It & broke");
        idle();
        Intent xChooser = shadowOf(m_xActivity).getNextStartedActivity();
        Intent xMail = xChooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, xMail.getAction());
        assertEquals("mailto:help@example.com?subject=Bug%20report&body=It%20%26%20broke", xMail.getDataString());

        // The activity is finishing right after the call, with no idle() in between.
        Asura.quitApplication();
        assertTrue(m_xActivity.isFinishing());
    }
}
