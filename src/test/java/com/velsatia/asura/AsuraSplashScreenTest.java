/*
 * Tests AsuraSplashScreen sequences: screens are added with addToSequence and shown as dialogs,
 * one after another, by startSequence. A touch, a timeout on the shadow clock, endSequence or a
 * restart ends them. The sequence runs off the test thread and posts its dialogs to the main
 * looper, so waitFor polls while idling that looper. ShadowSystemClock.advanceBy moves the clock
 * that screen times are measured against. clear() runs after each test so no sequence stays active
 * into the next.
 */
package com.velsatia.asura;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.velsatia.guns4hire.R;

import java.time.Duration;

import org.junit.After;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSystemClock;

public class AsuraSplashScreenTest extends AsuraTestCase
{
    @After
    public void clear() throws InterruptedException
    {
        AsuraSplashScreen.clearSequence();
        assertTrue(waitFor(() -> !AsuraSplashScreen.isSequenceActive()));
    }

    private static String text(Dialog xDialog)
    {
        return ((TextView) xDialog.findViewById(R.id.splash_message)).getText().toString();
    }

    private static boolean showing(String szText)
    {
        Dialog xDialog = ShadowDialog.getLatestDialog();
        return xDialog != null && xDialog.isShowing() && text(xDialog).equals(szText);
    }

    private static void touch(Dialog xDialog)
    {
        xDialog.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 5, 0));
    }

    @Test
    public void screenShowsItsArtTextAndSpinnerAndATouchEndsItOnlyAfterItsInputDisabledTime() throws InterruptedException
    {
        // The first screen names art that does not exist, and the wait below ends on the second
        // screen's text, so the first is passed over.
        AsuraSplashScreen.addToSequence("no_such_art", 0, 100, 3, false);
        AsuraSplashScreen.addToSequence("icon", 500, -1, 7, true);
        AsuraSplashScreen.startSequence();
        // The part of the message after the colon follows the screen's fourth argument, here 7.
        assertTrue(waitFor(() -> showing("3347807:7")));
        Dialog xDialog = ShadowDialog.getLatestDialog();
        ImageView xImage = (ImageView) xDialog.findViewById(R.id.splash_image);
        assertEquals(R.drawable.icon, shadowOf(xImage.getDrawable()).getCreatedFromResId());
        assertEquals(View.VISIBLE, xDialog.findViewById(R.id.splash_spinner).getVisibility());
        // The 500 ms during which input is disabled has not passed on the shadow clock.
        assertFalse(AsuraSplashScreen.canSequenceBeEnded());

        touch(xDialog);
        // A real sleep does not move the shadow clock, so the touch above fell inside the disabled
        // time and was ignored.
        Thread.sleep(300);
        assertTrue(AsuraSplashScreen.isSequenceActive());

        // 600 ms passes the 500 ms, after which a touch ends the sequence.
        ShadowSystemClock.advanceBy(Duration.ofMillis(600));
        assertTrue(waitFor(AsuraSplashScreen::canSequenceBeEnded));
        touch(xDialog);
        assertTrue(waitFor(() -> !AsuraSplashScreen.isSequenceActive()));
        assertFalse(xDialog.isShowing());
    }

    @Test
    public void screensFollowInOrderUntilEndedOrRestartedAndAClearedSequenceShowsNothing() throws InterruptedException
    {
        AsuraSplashScreen.addToSequence("icon", 0, 200, 1, false);
        AsuraSplashScreen.addToSequence("icon", -1, -1, 2, true);
        AsuraSplashScreen.startSequence();
        assertTrue(waitFor(() -> showing("3347807:1")));
        // A false last argument hides the spinner as INVISIBLE, not GONE.
        assertEquals(View.INVISIBLE, ShadowDialog.getLatestDialog().findViewById(R.id.splash_spinner).getVisibility());

        // 250 ms passes the first screen's 200 ms, so the second screen follows.
        ShadowSystemClock.advanceBy(Duration.ofMillis(250));
        assertTrue(waitFor(() -> showing("3347807:2")));

        // A restart ends the running sequence; the new one stays active and can be ended.
        Dialog xOld = ShadowDialog.getLatestDialog();
        AsuraSplashScreen.startSequence();
        assertTrue(waitFor(() -> !xOld.isShowing() && showing("3347807:1")));
        // A length of -1 keeps the screen up however long the real wait.
        Thread.sleep(200);
        assertTrue(AsuraSplashScreen.isSequenceActive());
        ShadowSystemClock.advanceBy(Duration.ofMillis(250));
        assertTrue(waitFor(() -> showing("3347807:2")));
        AsuraSplashScreen.endSequence();
        assertTrue(waitFor(() -> !AsuraSplashScreen.isSequenceActive()));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());

        // A cleared sequence starts and ends at once without showing any new dialog.
        int iShown = ShadowDialog.getShownDialogs().size();
        AsuraSplashScreen.clearSequence();
        AsuraSplashScreen.startSequence();
        assertTrue(waitFor(() -> !AsuraSplashScreen.isSequenceActive()));
        assertEquals(iShown, ShadowDialog.getShownDialogs().size());
    }

    @Test
    public void aRestartBeforeTheFirstDialogAScreenAddedWhileRunningAndAZeroLengthLastScreenLeaveNoDialogOpen() throws InterruptedException
    {
        AsuraSplashScreen.addToSequence("icon", 0, -1, 1, false);
        AsuraSplashScreen.startSequence();
        // Two starts in a row still end with a single screen 1 showing.
        AsuraSplashScreen.startSequence();
        assertTrue(waitFor(() -> showing("3347807:1")));
        // Shown from the next start on.
        AsuraSplashScreen.addToSequence("icon", 0, 0, 2, false);
        touch(ShadowDialog.getLatestDialog());
        assertTrue(waitFor(() -> !AsuraSplashScreen.isSequenceActive()));

        AsuraSplashScreen.clearSequence();
        // A last screen of length 0 is created and closed before it stays open.
        AsuraSplashScreen.addToSequence("icon", 0, 0, 2, false);
        AsuraSplashScreen.startSequence();
        // The sequence ends before the main looper runs its dialog.
        Thread.sleep(200);
        assertTrue(waitFor(() -> !AsuraSplashScreen.isSequenceActive()));
        // Its dialog was made and then closed; none of the dialogs shown is still showing.
        assertEquals("3347807:2", text(ShadowDialog.getLatestDialog()));
        for (Dialog xDialog : ShadowDialog.getShownDialogs())
        {
            assertFalse(xDialog.isShowing());
        }
    }
}
