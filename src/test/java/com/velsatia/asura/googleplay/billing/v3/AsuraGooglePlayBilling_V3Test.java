/*
 * Runs the v3 in-app billing flow against an InAppBillingService object bound where the store's
 * service would be, with purchase data signed by StoreKey's key. Setup clears the wrapper's three
 * flags and builds a store whose listing queries can answer busy a set number of times. Tests
 * connect and wait for the connection, return purchase results through the activity under request
 * code 10001, and read engine calls, logs, toasts, PCHD and the store's owned map. The last test
 * also relaunches the activity in the same process.
 */
package com.velsatia.asura.googleplay.billing.v3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;

import com.android.vending.billing.InAppBillingService;
import com.velsatia.asura.AsuraActivity;
import com.velsatia.asura.AsuraIAPSystem;
import com.velsatia.asura.AsuraLib;
import com.velsatia.asura.AsuraSharedPreferences;
import com.velsatia.asura.AsuraTestCase;
import com.velsatia.asura.googleplay.StoreKey;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

public class AsuraGooglePlayBilling_V3Test extends AsuraTestCase
{
    private static KeyPair s_xKeys;
    private InAppBillingService m_xStore;
    /**
     * Listing queries still to answer busy; the restore test sets it to 2.
     */
    private int m_iBusyAnswers = 0;

    @Before
    public void store() throws Exception
    {
        // The connected, purchase and restore flags are private statics, reset by reflection so
        // each test starts disconnected with nothing in progress.
        for (String szFlag : new String[] {"s_bIsConnected", "s_bIsPurchaseInProgress", "s_bIsRestoringTransactions"})
        {
            ReflectionHelpers.setStaticField(AsuraGooglePlayBilling_V3.class, szFlag, false);
        }
        s_xKeys = StoreKey.install();
        // The store answers "busy" (response 6) to the first m_iBusyAnswers listing queries.
        m_xStore = new InAppBillingService(RuntimeEnvironment.getApplication())
        {
            @Override
            public synchronized Bundle getSkuDetails(int iVersion, String szPackage, String szType, Bundle xSKUs)
            {
                // The store's real answer is built first and only its response code replaced, so a
                // retry gets the same data once the count runs out.
                Bundle xAnswer = super.getSkuDetails(iVersion, szPackage, szType, xSKUs);
                if (m_iBusyAnswers > 0)
                {
                    m_iBusyAnswers--;
                    xAnswer.putInt("RESPONSE_CODE", 6);
                }
                return xAnswer;
            }
        };
    }

    @After
    public void clearKey()
    {
        StoreKey.remove();
    }

    /** What the host does: it binds the store's billing service to its intent. */
    private void bindStore()
    {
        // The store is reached only through this bind action with the vending package, and
        // Robolectric is told which service answers it.
        Intent xIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(xIntent, new ComponentName("com.android.vending", "InAppBillingService"), m_xStore);
    }

    private void connect() throws InterruptedException
    {
        bindStore();
        AsuraGooglePlayBilling_V3.initialise();
        // connect waits for isConnected instead of checking it straight after initialise.
        assertTrue(waitFor(AsuraGooglePlayBilling_V3::isConnected));
    }

    /** Purchase data for the SKU, signed with the key the engine hands out (or with another). */
    private static String[] signed(String szSKU, KeyPair xKeys) throws Exception
    {
        // The data names the SKU and a token built from it, e.g. token-gun for gun; the second
        // element is the Base64 SHA1withRSA signature over that data.
        String szData = "{\"productId\":\"" + szSKU + "\",\"purchaseToken\":\"token-" + szSKU + "\"}";
        return new String[] {szData, StoreKey.sign(xKeys, szData)};
    }

    /** The purchase screen closes and its result comes back the way the app routes results. */
    private void answerPurchase()
    {
        idle();
        // The purchase screen is started for result with request code 10001, and the store's
        // answer code and Intent come back under that same code.
        assertEquals(10001, shadowOf(m_xActivity).getLastIntentSenderRequest().requestCode);
        shadowOf(m_xActivity).callOnActivityResult(10001, m_xStore.answerCode(), m_xStore.answer());
        idle();
    }

    @Test
    public void initialiseConnectsToTheBillingServiceAndFailsWhereNoneAnswers() throws InterruptedException
    {
        // Before initialise, makePurchase only logs; with no service bound, setup fails, and a
        // restore logs that billing is not connected.
        AsuraGooglePlayBilling_V3.makePurchase("gun");
        assertTrue(logged("IAP system has not been initialised"));
        AsuraGooglePlayBilling_V3.initialise();
        assertTrue(waitFor(() -> logged("Failed to setup in-app Billing")));
        assertFalse(AsuraGooglePlayBilling_V3.isConnected());
        AsuraGooglePlayBilling_V3.restoreTransactions(true, new String[] {"gun"});
        assertTrue(logged("IAP system has not connected!"));

        // Once the store is bound, initialising again connects and tells the engine.
        connect();
        assertTrue(engine().contains("AsuraGooglePlayBilling_V3.onConnected"));
    }

    @Test
    public void unpaidPurchaseRecordsNothingAndToastsOnlyErrorsThatAreNotACancel() throws Exception
    {
        connect();
        AsuraGooglePlayBilling_V3.makePurchase("Gun.Pack");
        // A second request while one is open is refused with a log.
        AsuraGooglePlayBilling_V3.makePurchase("Gun.Pack");
        assertTrue(logged("Purchase already in progress"));
        // The unpaid result reaches the engine as processActivityResult 10001 0 (0 being Android's
        // cancelled result), clears the flag, records nothing and shows no toast.
        answerPurchase();
        assertTrue(engine().contains("AsuraLib.processActivityResult 10001 0"));
        assertFalse(AsuraGooglePlayBilling_V3.isPurchaseInProgress());
        assertEquals("", AsuraSharedPreferences.getStringValue("PCHD", ""));
        assertNull(ShadowToast.getTextOfLatestToast());

        // With gun.pack already owned, buying GUN.PACK fails with an error that is not a cancel,
        // so it is toasted, and the flag still clears.
        String[] axOwned = signed("gun.pack", s_xKeys);
        m_xStore.m_xOwned.put(axOwned[0], axOwned[1]);
        AsuraGooglePlayBilling_V3.makePurchase("GUN.PACK");
        idle();
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Error during purchase: IabResult"));
        assertFalse(AsuraGooglePlayBilling_V3.isPurchaseInProgress());
    }

    @Test
    public void paidPurchaseIsRecordedAndConsumedWhenConsumableAndBadSignaturesAreRefused() throws Exception
    {
        connect();
        // A consumable.-prefixed SKU is recorded and then consumed, which empties the owned map.
        m_xStore.m_axNextPurchase = signed("consumable.ammo", s_xKeys);
        AsuraGooglePlayBilling_V3.makePurchase("Consumable.Ammo");
        answerPurchase();
        assertTrue(waitFor(m_xStore.m_xOwned::isEmpty));
        ShadowLog.clear();
        AsuraIAPSystem.checkForNewPurchases();
        // Only the first engine line after the log is cleared is compared.
        assertEquals(List.of("AsuraIAPSystem.processItemPurchased " + AsuraLib.getHashID("consumable.ammo")), engine().subList(0, 1));

        // Data signed with a fresh key fails verification: PCHD stays empty and the toast carries
        // -1003.
        m_xStore.m_axNextPurchase = signed("gun", KeyPairGenerator.getInstance("RSA").generateKeyPair());
        AsuraGooglePlayBilling_V3.makePurchase("gun");
        answerPurchase();
        assertEquals("", AsuraSharedPreferences.getStringValue("PCHD", ""));
        assertTrue(ShadowToast.getTextOfLatestToast().contains("-1003"));
    }

    @Test
    public void restoreQueriesInBatchesRetriesBusyAnswersAndConsumesAtTheEnd() throws Exception
    {
        connect();
        List<String> xSKUs = new ArrayList<String>();
        // 21 SKUs, Sword in mixed case first and shield last, spread the listing over more than
        // one batch.
        for (int i = 0; i < 21; i++)
        {
            xSKUs.add("item" + i);
        }
        xSKUs.set(0, "Sword");
        xSKUs.set(1, "consumable.potion");
        xSKUs.set(20, "shield");
        for (String szSKU : new String[] {"sword", "consumable.potion", "shield"})
        {
            String[] axPurchase = signed(szSKU, s_xKeys);
            m_xStore.m_xOwned.put(axPurchase[0], axPurchase[1]);
        }
        // Only sword has listing details, so only it yields an onProductDataReceived line.
        m_xStore.m_xSkuDetails.put("sword", "{\"productId\":\"sword\",\"title\":\"Sword\",\"description\":\"Sharp\",\"price\":\"£1.99\"}");
        // The first two listing queries answer busy, so the restore retries and logs Retrying
        // (2/10) before it goes on.
        m_iBusyAnswers = 2;

        ShadowLog.clear();
        AsuraGooglePlayBilling_V3.restoreTransactions(true, xSKUs.toArray(new String[0]));
        // A second restore while one runs is refused with a log.
        AsuraGooglePlayBilling_V3.restoreTransactions(true, xSKUs.toArray(new String[0]));
        assertTrue(logged("Already restoring Transactions!"));
        assertTrue(waitFor(() -> !AsuraGooglePlayBilling_V3.isRestoringTransactions()));
        List<String> xLines = engine();
        assertTrue(xLines.contains("AsuraGooglePlayBilling_V3.onPurchaseRestored " + AsuraLib.getHashID("sword")));
        assertTrue(xLines.contains("AsuraGooglePlayBilling_V3.onPurchaseRestored " + AsuraLib.getHashID("consumable.potion")));
        // The first batch's answer restores every owned SKU of the list, once.
        assertEquals(1, xLines.stream().filter(("AsuraGooglePlayBilling_V3.onPurchaseRestored " + AsuraLib.getHashID("shield"))::equals).count());
        assertTrue(xLines.contains("AsuraGooglePlayBilling_V3.onProductDataReceived sword|Sword|Sharp|£1.99"));
        assertEquals("AsuraGooglePlayBilling_V3.onTransactionsRestored", xLines.get(xLines.size() - 1));
        assertTrue(logged("Retrying (2/10)"));
        // Consumption comes at the end: of three owned purchases only consumable.potion is
        // consumed, leaving two.
        assertTrue(waitFor(() -> m_xStore.m_xOwned.size() == 2));
    }

    /**
     * Draws one frame and reports whether the activity is still running.
     */
    private static boolean frame(AsuraActivity xActivity)
    {
        renderer(xActivity).onDrawFrame(GL);
        return !xActivity.isFinishing();
    }

    @Test
    public void quitDisposesTheHelperAndASecondLaunchInTheSameProcessRunsFramesAndConnectsAgain() throws InterruptedException
    {
        connect();
        assertTrue(frame(m_xActivity));
        m_xActivity.onBackPressed();
        assertFalse(frame(m_xActivity));
        // Taking the activity through pause, stop and destroy unbinds the one service connection
        // and leaves billing uninitialised, so makePurchase only logs.
        m_xController.pause().stop().destroy();
        assertEquals(1, shadowOf(RuntimeEnvironment.getApplication()).getUnboundServiceConnections().size());
        AsuraGooglePlayBilling_V3.makePurchase("gun");
        assertTrue(logged("IAP system has not been initialised"));

        // The launcher starts the app again while its process lives: no new application, a new activity.
        ShadowLog.clear();
        // The second activity runs frames without the engine being given its paths again, and
        // billing connects anew, launching a purchase under 10001.
        m_xActivity = Robolectric.buildActivity(AsuraActivity.class).setup().get();
        assertTrue(frame(m_xActivity));
        assertFalse(engine().stream().anyMatch(x -> x.startsWith("AsuraLib.setPaths ")));
        connect();
        AsuraGooglePlayBilling_V3.makePurchase("gun");
        idle();
        assertEquals(10001, shadowOf(m_xActivity).getLastIntentSenderRequest().requestCode);
    }
}
