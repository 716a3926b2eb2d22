/*
 * Drives Asura's alert dialogs, assert dialog and toasts, and checks them through Robolectric's
 * shadows. Requests made from the test thread appear only once the main looper runs. So latest()
 * idles before taking the newest AlertDialog, and each click is followed by idle() so that
 * listeners and dismissals run. The assert tests also read Asura.getAssertResponse, which is 999
 * while a dialog waits and a code for the choice once it closes.
 */
package com.velsatia.asura;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.Button;

import com.velsatia.guns4hire.R;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class AsuraDialogTest extends AsuraTestCase
{
    /**
     * Without the idle, the newest dialog would still be the previous one, or none.
     */
    private static AlertDialog latest()
    {
        idle();
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    @Test
    public void popupShowsTheMessageAndOnlyItsOkButtonClosesIt()
    {
        Asura.displayPopupDialog("Saved.");
        AlertDialog xDialog = latest();
        assertEquals("Saved.", shadowOf(xDialog).getMessage().toString());
        // Back and outside touches cannot close it; only the neutral OK can.
        assertFalse(shadowOf(xDialog).isCancelable());
        Button xOK = xDialog.getButton(DialogInterface.BUTTON_NEUTRAL);
        assertEquals("OK", xOK.getText().toString());
        xOK.performClick();
        idle();
        assertFalse(xDialog.isShowing());
    }

    @Test
    public void alertDialogsHaveTheirTitleAndButtonsAndReplaceTheOneShowing()
    {
        List<String> xClicks = new ArrayList<String>();
        // No cancel listener and a single button, which goes in the neutral slot.
        Asura.displayAlertDialog(m_xActivity, "Title", "One button", null, "Fine", (d, w) -> xClicks.add("fine"));
        AlertDialog xFirst = latest();
        assertEquals("Title", shadowOf(xFirst).getTitle().toString());
        xFirst.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        idle();

        // The first of two buttons becomes positive and the second negative; this dialog is
        // cancelable.
        Asura.displayAlertDialog(m_xActivity, "", "Two buttons", d -> xClicks.add("cancel"), "Yes", (d, w) -> xClicks.add("yes"), "No", (d, w) -> xClicks.add("no"));
        AlertDialog xSecond = latest();
        assertEquals("", shadowOf(xSecond).getTitle().toString());
        assertTrue(shadowOf(xSecond).isCancelable());
        xSecond.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();

        // Yes has no listener; pressing No adds the last "no".
        Asura.displayAlertDialog(m_xActivity, "", "Three", null, "Yes", null, "No", (d, w) -> xClicks.add("no"));
        latest().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        // Showing the third dialog cancelled the second, whose cancel listener heard it.
        assertEquals(List.of("fine", "yes", "cancel", "no"), xClicks);
    }

    /** Shows an assert dialog, presses the button (or cancels when iButton is 0) and gives the response. */
    private static int assertResponse(boolean bAllowDisableAll, int iButton)
    {
        // The file "../../src/game.cpp" is shown as "src/game.cpp", with the leading "../" parts
        // dropped. Before any answer, the response reads 999.
        Asura.requestAssertResponse("It broke", "x > 0", "../../src/game.cpp", 42, bAllowDisableAll);
        AlertDialog xDialog = latest();
        assertEquals("Condition: x > 0\nFile: src/game.cpp\nLine: 42", shadowOf(xDialog).getMessage().toString());
        assertEquals(999, Asura.getAssertResponse());
        // An iButton of 0 cancels the dialog instead of pressing a button.
        if (iButton == 0)
        {
            xDialog.cancel();
        }
        else
        {
            xDialog.getButton(iButton).performClick();
        }
        idle();
        return Asura.getAssertResponse();
    }

    @Test
    public void assertResponsesFollowTheButtonPressed()
    {
        // Negative gives 1, neutral 2, positive 3 and a cancel 0.
        assertEquals(1, assertResponse(true, DialogInterface.BUTTON_NEGATIVE));
        assertEquals(2, assertResponse(true, DialogInterface.BUTTON_NEUTRAL));
        assertEquals(3, assertResponse(true, DialogInterface.BUTTON_POSITIVE));
        assertEquals(0, assertResponse(true, 0));

        // A toast while the dialog waits leaves the dialog and the choice to the user.
        Asura.requestAssertResponse("It broke", "x > 0", "a.cpp", 1, true);
        AlertDialog xWaiting = latest();
        Asura.displayToast("Plain text");
        idle();
        assertTrue(xWaiting.isShowing());
        assertEquals(999, Asura.getAssertResponse());

        Asura.requestAssertResponse("It broke", "x > 0", "a.cpp", 1, false);
        // With bAllowDisableAll false, the positive button, the one that answers 3, is hidden as
        // GONE.
        assertEquals(View.GONE, latest().getButton(DialogInterface.BUTTON_POSITIVE).getVisibility());
    }

    @Test
    public void toastsShowAResourceTextOrAPlainOne()
    {
        // A resource id is turned into its string, here "Retry"; a String is shown as given.
        Asura.displayToast(R.string.text_retry);
        idle();
        assertEquals("Retry", ShadowToast.getTextOfLatestToast());
        Asura.displayToast("Plain text");
        idle();
        assertEquals("Plain text", ShadowToast.getTextOfLatestToast());
    }
}
