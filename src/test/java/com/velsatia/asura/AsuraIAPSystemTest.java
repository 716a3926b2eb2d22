/*
 * Checks that AsuraIAPSystem passes queued purchases and revocations to the engine as hash IDs and
 * keeps any the engine refuses. The property asura.engine.refuse names one hash ID the engine side
 * refuses; takeEverything clears it after each test. Purchases that are still pending are stored
 * in shared preferences under xPURCHASED_KEY as IDs, each followed by a comma.
 */
package com.velsatia.asura;

import static org.junit.Assert.assertEquals;

import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

public class AsuraIAPSystemTest extends AsuraTestCase
{
    @After
    public void takeEverything()
    {
        System.clearProperty("asura.engine.refuse");
    }

    @Test
    public void purchasesAndRevocationsReachTheEngineAsHashIDsAndRefusedOnesAreKept()
    {
        int iGun = AsuraLib.getHashID("com.velsatia.gun");
        int iArmour = AsuraLib.getHashID("com.velsatia.armour");
        int iOld = AsuraLib.getHashID("com.velsatia.old");
        // Only the armour ID is refused.
        System.setProperty("asura.engine.refuse", Integer.toString(iArmour));
        AsuraIAPSystem.addNewPurchase("com.velsatia.gun");
        AsuraIAPSystem.addNewPurchase("com.velsatia.armour");
        AsuraIAPSystem.addRevokedPurchase("com.velsatia.old");

        ShadowLog.clear();
        // All three reach the engine in the order queued: the purchases, then the revocation.
        AsuraIAPSystem.checkForNewPurchases();
        assertEquals(List.of("AsuraIAPSystem.processItemPurchased " + iGun, "AsuraIAPSystem.processItemPurchased " + iArmour,
                             "AsuraIAPSystem.processItemRevoked " + iOld),
                     engine());
        // Only the refused ID stays, with its trailing comma; the revoked list empties.
        assertEquals(iArmour + ",", AsuraSharedPreferences.getStringValue(AsuraIAPSystem.xPURCHASED_KEY, null));
        assertEquals("", AsuraSharedPreferences.getStringValue(AsuraIAPSystem.xREVOKED_KEY, null));

        // Once the engine takes it, the kept purchase goes too.
        System.clearProperty("asura.engine.refuse");
        ShadowLog.clear();
        AsuraIAPSystem.checkForNewPurchases();
        assertEquals(List.of("AsuraIAPSystem.processItemPurchased " + iArmour), engine());
        assertEquals("", AsuraSharedPreferences.getStringValue(AsuraIAPSystem.xPURCHASED_KEY, null));
    }
}
