/*
 * Runs the older Google Play billing flow against a MarketBillingService object: requests go to
 * the bound service, and answers return as broadcasts that start AsuraGooglePlayBillingService.
 * Each test connects by binding that service and calling initialise, then makes requests and uses
 * deliver() to play the answers through until none remain. Outcomes are read from engine calls,
 * log lines and the PCHD, RVKD and AreTransactionsRestored preferences. Setup and teardown shut
 * billing down around each test.
 */
package com.velsatia.asura.googleplay.billing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;

import com.android.vending.billing.MarketBillingService;
import com.velsatia.asura.AsuraIAPSystem;
import com.velsatia.asura.AsuraLib;
import com.velsatia.asura.AsuraSharedPreferences;
import com.velsatia.asura.AsuraTestCase;
import com.velsatia.asura.googleplay.AsuraGooglePlayConsts;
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
import org.robolectric.util.ReflectionHelpers;

public class AsuraGooglePlayBillingTest extends AsuraTestCase
{
    private KeyPair m_xKeys;
    private MarketBillingService m_xMarket;
    private Application m_xApp;

    @Before
    public void market() throws Exception
    {
        // shutdown comes first so the singleton from an earlier test is gone and initialise in
        // this test creates a new one.
        AsuraGooglePlayBilling.shutdown();
        // The private in-progress flag is reset through reflection so each test starts with no
        // purchase pending.
        ReflectionHelpers.setStaticField(AsuraGooglePlayBilling.class, "s_bPurchaseInProgress", false);
        m_xKeys = StoreKey.install();
        m_xApp = RuntimeEnvironment.getApplication();
        m_xMarket = new MarketBillingService(m_xApp);
        // The market signs purchase data with the installed key's private half, so the app's
        // signature check accepts it; one test swaps this signer for another key to get data that
        // fails.
        m_xMarket.m_xSigner = szData -> StoreKey.sign(m_xKeys, szData);
    }

    @After
    public void reset()
    {
        StoreKey.remove();
        AsuraGooglePlayBilling.shutdown();
    }

    /** What the host does: it binds the market's billing service to its intent. */
    private void connect()
    {
        // The market is reached only through an intent with this action and the vending package,
        // and Robolectric is told which service answers it.
        Intent xIntent = new Intent(AsuraGooglePlayConsts.s_szMARKET_BILLING_SERVICE_ACTION).setPackage("com.android.vending");
        shadowOf(m_xApp).setComponentNameAndServiceForBindServiceForIntent(xIntent, new ComponentName("com.android.vending", "MarketBillingService"), m_xMarket);
        AsuraGooglePlayBilling.initialise();
        idle();
    }

    /** What the system does: it delivers the market's broadcasts and runs the services they start, until none is left. */
    private void deliver()
    {
        // At most 49 rounds run (i from 1 to 49), so a chain of broadcasts that keeps starting
        // services can't hang the test; i also becomes each start's ID.
        for (int i = 1; i < 50; i++)
        {
            idle();
            // Started services are copied and cleared before being run, so services they start in
            // turn are picked up in the next round, not lost or run twice.
            List<Intent> xStarted = new ArrayList<Intent>(shadowOf(m_xApp).getAllStartedServices());
            shadowOf(m_xApp).clearStartedServices();
            if (xStarted.isEmpty())
            {
                return;
            }
            for (Intent xIntent : xStarted)
            {
                // Each intent gets a newly created service; startCommand gets no flags and the
                // round number as start ID.
                Robolectric.buildService(AsuraGooglePlayBillingService.class, xIntent).create().startCommand(0, i);
            }
        }
    }

    @Test
    public void initialiseChecksBillingOnceAndTellsTheEngine()
    {
        connect();
        assertTrue(AsuraGooglePlayBilling.isBillingAvailable());
        assertTrue(engine().contains("AsuraGooglePlayBilling.onConnected"));
        // A second initialise only logs that the singleton exists.
        AsuraGooglePlayBilling.initialise();
        assertTrue(logged("Instance of the Asura Billing Singleton already exists."));
    }

    @Test
    public void purchaseStartsTheStoreScreenAndIsRecordedOnlyWhenPaidAndVerified()
    {
        connect();
        // The SKU is lower-cased before it reaches the market, and the store screen is launched
        // through an IntentSender.
        AsuraGooglePlayBilling.makePurchase("Gun.Pack");
        assertTrue(AsuraGooglePlayBilling.isPurchaseInProgress());
        assertEquals(List.of("gun.pack"), m_xMarket.m_xPurchaseRequests);
        assertNotNull(shadowOf(m_xActivity).getLastIntentSenderRequest());
        // The next purchase is unpaid, so the answers end it as cancelled: the flag clears and
        // PCHD stays empty.
        deliver();
        assertFalse(AsuraGooglePlayBilling.isPurchaseInProgress());
        assertTrue(logged("IAP - User canceled purchase"));
        assertEquals("", AsuraSharedPreferences.getStringValue("PCHD", ""));

        // A paid purchase is confirmed to the market by its notification ID and recorded, so
        // checkForNewPurchases hands gun.pack's hash to the engine first.
        m_xMarket.m_bNextPurchasePaid = true;
        AsuraGooglePlayBilling.makePurchase("Gun.Pack");
        deliver();
        assertEquals(List.of("notification-1"), m_xMarket.m_xConfirmed);
        ShadowLog.clear();
        AsuraIAPSystem.checkForNewPurchases();
        assertEquals("AsuraIAPSystem.processItemPurchased " + AsuraLib.getHashID("gun.pack"), engine().get(0));

        // A refund is stored in RVKD as the hash followed by a comma.
        m_xMarket.refund("gun.pack");
        deliver();
        assertEquals(AsuraLib.getHashID("gun.pack") + ",", AsuraSharedPreferences.getStringValue("RVKD", ""));

        // Purchase data signed with another key is refused.
        m_xMarket.m_xSigner = szData -> StoreKey.sign(newKeys(), szData);
        // With data signed by a freshly generated key, the sword purchase fails verification and
        // PCHD stays empty.
        m_xMarket.m_bNextPurchasePaid = true;
        AsuraGooglePlayBilling.makePurchase("Sword");
        deliver();
        assertEquals("", AsuraSharedPreferences.getStringValue("PCHD", ""));

        // confirmPurchase passes any notification ID on to the market, even one the market never
        // sent.
        AsuraGooglePlayBilling.confirmPurchase("notification-9");
        deliver();
        assertTrue(m_xMarket.m_xConfirmed.contains("notification-9"));
    }

    private static KeyPair newKeys()
    {
        try
        {
            return KeyPairGenerator.getInstance("RSA").generateKeyPair();
        }
        catch (Exception e)
        {
            throw new IllegalStateException(e);
        }
    }

    @Test
    public void restoreHandsOwnedPurchasesToTheEngineOnceAndAnErrorStillEndsIt()
    {
        connect();
        // The restore is answered with the service-unavailable code, sent as the enum's ordinal.
        m_xMarket.m_iRestoreResponse = AsuraGooglePlayConsts.ResponseCode.RESULT_SERVICE_UNAVAILABLE.ordinal();
        AsuraGooglePlayBilling.restoreTransactions();
        assertTrue(AsuraGooglePlayBilling.isRestoringTransactions());
        // Even on that error the restore ends: the flag clears and the engine still gets
        // onTransactionsRestored, but AreTransactionsRestored is not saved.
        deliver();
        assertFalse(AsuraGooglePlayBilling.isRestoringTransactions());
        assertTrue(engine().contains("AsuraGooglePlayBilling.onTransactionsRestored"));
        assertFalse(AsuraSharedPreferences.getBooleanValue("AreTransactionsRestored", false));

        m_xMarket.m_iRestoreResponse = 0;
        // On success the owned sword is reported once before the end call, and
        // AreTransactionsRestored is saved as true.
        m_xMarket.m_xOwned.add("sword");
        ShadowLog.clear();
        AsuraGooglePlayBilling.restoreTransactions();
        deliver();
        assertEquals(List.of("AsuraGooglePlayBilling.onPurchaseRestored " + AsuraLib.getHashID("sword"), "AsuraGooglePlayBilling.onTransactionsRestored"),
                     engine().stream().filter(s -> s.startsWith("AsuraGooglePlayBilling.")).toList());
        assertTrue(AsuraSharedPreferences.getBooleanValue("AreTransactionsRestored", false));

        ShadowLog.clear();
        // Once saved, a further restore, with no deliver() needed, logs that transactions are
        // already restored and only tells the engine it is done.
        AsuraGooglePlayBilling.restoreTransactions();
        assertTrue(logged("IAP - Transactions already restored."));
        assertEquals(List.of("AsuraGooglePlayBilling.onTransactionsRestored"), engine());
    }

    @Test
    public void receiverStartsTheServiceWithTheMatchingIntentForEachMarketBroadcast()
    {
        AsuraGooglePlayBillingReceiver xReceiver = new AsuraGooglePlayBillingReceiver();
        // A notify broadcast starts the service with the get-purchase-information action and the
        // notification ID; the next two broadcasts carry their request ID and response code, or
        // signed data and signature, across as extras.
        xReceiver.onReceive(m_xApp, new Intent(AsuraGooglePlayConsts.s_szACTION_NOTIFY).putExtra("notification_id", "n-1"));
        Intent xStarted = shadowOf(m_xApp).getNextStartedService();
        assertEquals(AsuraGooglePlayConsts.s_szACTION_GET_PURCHASE_INFORMATION, xStarted.getAction());
        assertEquals("n-1", xStarted.getStringExtra("notification_id"));
        assertEquals(AsuraGooglePlayBillingService.class.getName(), xStarted.getComponent().getClassName());

        xReceiver.onReceive(m_xApp, new Intent(AsuraGooglePlayConsts.s_szACTION_RESPONSE_CODE).putExtra("request_id", 7L).putExtra("response_code", 1));
        xStarted = shadowOf(m_xApp).getNextStartedService();
        assertEquals(7L, xStarted.getLongExtra("request_id", -1));
        assertEquals(1, xStarted.getIntExtra("response_code", -1));

        xReceiver.onReceive(m_xApp, new Intent(AsuraGooglePlayConsts.s_szACTION_PURCHASE_STATE_CHANGED).putExtra("inapp_signed_data", "{}").putExtra("inapp_signature", "sig"));
        xStarted = shadowOf(m_xApp).getNextStartedService();
        assertEquals("{}", xStarted.getStringExtra("inapp_signed_data"));
        assertEquals("sig", xStarted.getStringExtra("inapp_signature"));

        // An unknown action starts nothing and is logged.
        xReceiver.onReceive(m_xApp, new Intent("com.example.OTHER"));
        assertNull(shadowOf(m_xApp).getNextStartedService());
        assertTrue(logged("BillingReceiver - Unexpected action: com.example.OTHER"));
    }

    @Test
    public void securityRefusesUnknownNoncesBadSignaturesAndUnsignedPurchases()
    {
        // Nonce 5 was never generated, so the data is refused despite a valid signature.
        String szUnknown = "{\"nonce\":5,\"orders\":[{\"productId\":\"gun\",\"purchaseState\":0}]}";
        assertNull(AsuraGooglePlaySecurity.verifyPurchase(szUnknown, StoreKey.sign(m_xKeys, szUnknown)));

        // Only a nonce from generateNonce is accepted, and only once.
        long lNonce = AsuraGooglePlaySecurity.generateNonce();
        String szData = "{\"nonce\":" + lNonce + ",\"orders\":[{\"productId\":\"gun\",\"purchaseState\":0},{\"productId\":\"old\",\"purchaseState\":2}]}";
        // Signed by another key, the data is refused.
        assertNull(AsuraGooglePlaySecurity.verifyPurchase(szData, StoreKey.sign(newKeys(), szData)));
        // With an empty signature only the order in purchaseState 2, old, comes back; gun, in
        // state 0, is left out.
        List<AsuraGooglePlaySecurity.VerifiedPurchase> xUnsigned = AsuraGooglePlaySecurity.verifyPurchase(szData, "");
        assertEquals(1, xUnsigned.size());
        assertEquals("old", xUnsigned.get(0).m_szProductID);
        // A nonce is used once.
        assertNull(AsuraGooglePlaySecurity.verifyPurchase(szData, ""));
    }
}
