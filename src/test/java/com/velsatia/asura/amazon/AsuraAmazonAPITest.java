/*
 * Exercises the Amazon wrapper for GameCircle and in-app purchasing, with static fields on the SDK
 * classes set up by each test. The @Before step fills a three-item catalogue (one consumable, two
 * entitlements), initialises and waits until the purchasing user is user-1, so every test starts
 * from a known user. Tests then call the wrapper, let queued work run with idle(), and compare the
 * engine calls made. The asura.engine.refuse property holds a hashed ID whose purchase the engine
 * turns down, and @After clears it.
 */
package com.velsatia.asura.amazon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.amazon.ags.api.AmazonGames;
import com.amazon.ags.api.AmazonGamesClient;
import com.amazon.ags.api.AmazonGamesFeature;
import com.amazon.ags.api.AmazonGamesStatus;
import com.amazon.ags.api.overlay.PopUpLocation;
import com.amazon.inapp.purchasing.Item;
import com.amazon.inapp.purchasing.PurchasingManager;
import com.amazon.inapp.purchasing.Receipt;
import com.velsatia.asura.AsuraLib;
import com.velsatia.asura.AsuraSharedPreferences;
import com.velsatia.asura.AsuraTestCase;

import java.util.EnumSet;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

public class AsuraAmazonAPITest extends AsuraTestCase
{
    /**
     * Store SKUs are the lower-case IDs behind this prefix; tests pass mixed case such as Gold and
     * expect gold back.
     */
    private static final String szPREFIX = "com.velsatia.guns4hire.";

    @Before
    public void store() throws InterruptedException
    {
        // The saved user is emptied so the wait below sees a fresh change to user-1 rather than a
        // value kept from an earlier test.
        ReflectionHelpers.setStaticField(AsuraAmazonAPI.class, "s_xCurrentUser", "");
        AmazonGamesClient.s_eNotReadyReason = null;
        PurchasingManager.s_szUserID = "user-1";
        PurchasingManager.s_xCatalogue.clear();
        PurchasingManager.s_xReceipts.clear();
        PurchasingManager.s_xRevoked.clear();
        PurchasingManager.s_bItemDataFails = false;
        PurchasingManager.s_iPageSize = 10;
        for (String szID : new String[] {"gold", "sword", "shield"})
        {
            // Gold is the only consumable; price, upper-case title and description make up the
            // pipe-separated product line checked later.
            PurchasingManager.s_xCatalogue.put(szPREFIX + szID, new Item(szPREFIX + szID, szID.equals("gold") ? Item.ItemType.CONSUMABLE : Item.ItemType.ENTITLED, "£0.99", szID.toUpperCase(), "A " + szID));
        }
        AsuraAmazonAPI.initialise(true, false, true);
        assertTrue(waitFor(() -> AsuraAmazonAPI.getCurrentUser().equals("user-1")));
    }

    @After
    public void takeEverything()
    {
        System.clearProperty("asura.engine.refuse");
    }

    /**
     * Keeps only engine lines starting with AsuraIAPSystem.process, so hash lookups and wrapper
     * callbacks don't disturb the comparisons.
     */
    private static List<String> purchasesHanded()
    {
        return engine().stream().filter(s -> s.startsWith("AsuraIAPSystem.process")).toList();
    }

    /**
     * IDs reach the engine as the decimal string of AsuraLib.getHashID of the lower-case ID, so
     * expected lines are built the same way.
     */
    private static String hash(String szID)
    {
        return Integer.toString(AsuraLib.getHashID(szID));
    }

    @Test
    public void gameCircleStartsWithTheFeaturesAskedForAndTakesCallsOnlyWhenConnected()
    {
        // The client is read from the wrapper's private field to inspect the features and pop-up
        // location it was started with and what it recorded.
        AmazonGames xGames = ReflectionHelpers.getStaticField(AsuraAmazonAPI.class, "s_xGamesClient");
        assertTrue(engine().contains("AsuraAmazonAPI.onInitialisationComplete"));
        assertEquals(EnumSet.of(AmazonGamesFeature.Achievements, AmazonGamesFeature.Whispersync), xGames.m_xFeatures);
        assertEquals(PopUpLocation.TOP_CENTER, xGames.m_ePopUpLocation);
        AsuraAmazonAPI.unlockAchievement("a1");
        AsuraAmazonAPI.updateAchievement("a2", 40f);
        AsuraAmazonAPI.updateScore("board", 500);
        AsuraAmazonAPI.displayAchievements();
        AsuraAmazonAPI.displayLeaderboards();
        // The asserts come after idle() so any queued work from the five calls above has run.
        idle();
        // Unlocking records full progress of 100, while updateAchievement keeps the given 40.
        assertEquals(100f, xGames.getAchievementsClient().m_xProgress.get("a1"), 0);
        assertEquals(40f, xGames.getAchievementsClient().m_xProgress.get("a2"), 0);
        assertEquals(500L, (long) xGames.getLeaderboardsClient().m_xScores.get("board"));
        assertEquals(1, xGames.getAchievementsClient().m_iOverlaysShown);
        assertEquals(1, xGames.getLeaderboardsClient().m_iOverlaysShown);

        // With a not-ready reason the next initialise logs the unregistered account and reports no
        // connection, and a later score update reaches the new client's leaderboards not at all.
        AmazonGamesClient.s_eNotReadyReason = AmazonGamesStatus.NOT_AUTHORIZED;
        AsuraAmazonAPI.initialise(true, true, false);
        idle();
        assertTrue(logged("Account is not registered."));
        assertFalse(AsuraAmazonAPI.isConnectedToGameCircle());
        AsuraAmazonAPI.updateScore("board", 900);
        AmazonGames xNotReady = ReflectionHelpers.getStaticField(AsuraAmazonAPI.class, "s_xGamesClient");
        assertTrue(xNotReady.getLeaderboardsClient().m_xScores.isEmpty());
    }

    @Test
    public void productDataReachesTheEngineInItsOrderAndAFailureIsReported()
    {
        ShadowLog.clear();
        // Silver is not in the catalogue, so it is logged as unavailable under its full prefixed
        // SKU and left out of the engine line, while Gold comes back without the prefix.
        AsuraAmazonAPI.retrieveProductData(new String[] {"Gold", "Silver"});
        idle();
        assertEquals(List.of("AsuraAmazonAPI.onProductDataReceived gold|£0.99|GOLD|A gold"), engine());
        assertTrue(logged("Unavailable SKU: " + szPREFIX + "silver"));
        // When item data fails, the engine gets a failure call instead of product data.
        PurchasingManager.s_bItemDataFails = true;
        AsuraAmazonAPI.retrieveProductData(new String[] {"Gold"});
        idle();
        assertTrue(engine().contains("AsuraAmazonAPI.onFailedToRetrieveProductData"));
    }

    @Test
    public void paidPurchasesStackUntilTheEngineTakesThemAndANewUserRestores()
    {
        ShadowLog.clear();
        // An unpaid purchase hands nothing to the engine.
        AsuraAmazonAPI.makePurchase("Gold");
        idle();
        assertEquals(List.of(), purchasesHanded());

        // While the property names gold's hash the engine turns gold down, so gold stays stacked
        // and is offered again. Gold is handed three times in all, the last at
        // checkForNewPurchases once the refusal is gone, while sword is taken on its single
        // hand-over.
        System.setProperty("asura.engine.refuse", hash("gold"));
        PurchasingManager.s_bNextPurchasePaid = true;
        AsuraAmazonAPI.makePurchase("Gold");
        idle();
        PurchasingManager.s_bNextPurchasePaid = true;
        AsuraAmazonAPI.makePurchase("Sword");
        idle();
        System.clearProperty("asura.engine.refuse");
        AsuraAmazonAPI.checkForNewPurchases();
        idle();
        String szGold = "AsuraIAPSystem.processItemPurchased " + hash("gold");
        String szSword = "AsuraIAPSystem.processItemPurchased " + hash("sword");
        assertEquals(List.of(szGold, szSword, szGold, szGold), purchasesHanded());

        ShadowLog.clear();
        // With gold taken, nothing is stacked any more, so buying sword again hands over only
        // sword.
        AsuraAmazonAPI.makePurchase("Sword");
        idle();
        assertEquals(List.of(szSword), purchasesHanded());

        // A purchase answered under another user ID switches the current user and reports that
        // user's restored sword to the engine.
        PurchasingManager.s_szUserID = "user-2";
        AsuraAmazonAPI.makePurchase("Shield");
        idle();
        assertEquals("user-2", AsuraAmazonAPI.getCurrentUser());
        assertTrue(engine().contains("AsuraAmazonAPI.onPurchasesRestored " + hash("sword")));
    }

    @Test
    public void restorePagesFromTheSavedOffsetRevokesAndEnds()
    {
        // Receipts come back in this order, two to a page, so page one holds sword and shield and
        // page two only gold. Gold is a consumable, which gives the empty restored list.
        for (String szID : new String[] {"sword", "shield", "gold"})
        {
            PurchasingManager.s_xReceipts.add(new Receipt(szPREFIX + szID, PurchasingManager.s_xCatalogue.get(szPREFIX + szID).getItemType(), null));
        }
        // The revoked armour reaches the engine as processItemRevoked before any restored page.
        PurchasingManager.s_xRevoked.add(szPREFIX + "armour");
        PurchasingManager.s_iPageSize = 2;
        ShadowLog.clear();
        AsuraAmazonAPI.restorePurchases();
        idle();
        assertEquals(List.of("AsuraIAPSystem.processItemRevoked " + hash("armour"),
                             "AsuraAmazonAPI.onPurchasesRestored " + hash("sword") + "," + hash("shield"),
                             // A consumable is not restored.
                             "AsuraAmazonAPI.onPurchasesRestored ",
                             "AsuraAmazonAPI.onFinishedRestoringPurchases"),
                     engine().stream().filter(s -> !s.startsWith("AsuraLib.getHashID")).toList());
        // The offset saved under the user's key is 3, the count of receipts already read, so the
        // next restore starts after them.
        assertEquals("3", AsuraSharedPreferences.getStringValue("user-1", AsuraAmazonAPI.xOFFSET, null));

        PurchasingManager.s_xRevoked.clear();
        PurchasingManager.s_xReceipts.add(new Receipt(szPREFIX + "axe", Item.ItemType.ENTITLED, null));
        ShadowLog.clear();
        AsuraAmazonAPI.restorePurchases();
        idle();
        // Only the axe receipt added past the saved offset is checked; the check is contains, so
        // earlier receipts are not asserted either way.
        assertTrue(engine().contains("AsuraAmazonAPI.onPurchasesRestored " + hash("axe")));
    }
}
