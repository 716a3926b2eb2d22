/*
 * Checks the Tapjoy wrapper against a stub TapjoyConnect whose fields set the point balance and an
 * optional failure message. Connecting with the phone-state permission granted makes the device id
 * the user id. Each points check credits the balance to the engine, spends it to zero and shows a
 * toast, a check made while one is pending is ignored, and a failed step is logged without
 * crediting anything. Connecting with empty ids leaves the wrapper disconnected.
 */
package com.velsatia.asura.tapjoy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.os.Looper;
import android.telephony.TelephonyManager;

import com.tapjoy.TapjoyConnect;
import com.velsatia.asura.AsuraTestCase;

import java.util.List;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

public class AsuraTapjoyTest extends AsuraTestCase
{
    @Test
    public void pointsAreAwardedSpentAndToastedOncePerCheck()
    {
        // The user grants the permission that the device id needs.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        shadowOf((TelephonyManager) m_xActivity.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId("356938035643809");
        AsuraTapjoy.connect("app-id", "secret");
        TapjoyConnect xTapjoy = TapjoyConnect.getTapjoyConnectInstance();
        assertTrue(AsuraTapjoy.isConnected());
        // The user id taken from the device id that was granted and set above.
        assertEquals("356938035643809", xTapjoy.m_szUserID);

        xTapjoy.m_iPoints = 25;
        ShadowLog.clear();
        AsuraTapjoy.checkForNewPoints();
        idle();
        assertEquals("AsuraTapjoy.awardTapjoyPoints 25", engine().get(0));
        assertEquals(0, xTapjoy.m_iPoints);
        // One check credits the whole balance to the engine, spends it to zero and shows it in a
        // toast.
        assertEquals("You have been awarded 25 points!", ShadowToast.getTextOfLatestToast());

        // A check while one is pending does nothing; a failed check or spend credits nothing
        // and lets the next check run, which credits the balance once.
        xTapjoy.m_iPoints = 5;
        ShadowLog.clear();
        AsuraTapjoy.checkForNewPoints();
        // Ignored, because the first check is still pending.
        AsuraTapjoy.checkForNewPoints();
        // Runs only the first posted step, so the failure set next hits the spend step.
        shadowOf(Looper.getMainLooper()).runOneTask();
        xTapjoy.m_szFailure = "offline";
        idle();
        assertTrue(logged("Tapjoy SpendPoints error: offline"));
        xTapjoy.m_szFailure = "offline";
        AsuraTapjoy.checkForNewPoints();
        idle();
        assertTrue(logged("Tapjoy UpdatePoints error: offline"));
        AsuraTapjoy.checkForNewPoints();
        idle();
        // Both failures credited nothing, so the five points reach the engine exactly once.
        assertEquals(List.of("AsuraTapjoy.awardTapjoyPoints 5", "AsuraTapjoy.getAwardMessage 5"), engine());
        assertEquals(0, xTapjoy.m_iPoints);

        AsuraTapjoy.showOffers();
        assertEquals(TapjoyConnect.ACTION_OFFERS, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getAction());

        AsuraTapjoy.connect("", "");
        // Empty ids leave the wrapper disconnected, and a later check only logs the reason.
        assertFalse(AsuraTapjoy.isConnected());
        AsuraTapjoy.checkForNewPoints();
        assertTrue(logged("Failed to check for new Tapjoy points: Not Connected to server"));
    }
}
