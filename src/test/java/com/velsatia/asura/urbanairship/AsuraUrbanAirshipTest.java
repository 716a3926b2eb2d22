package com.velsatia.asura.urbanairship;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.urbanairship.UAirship;
import com.urbanairship.push.PushManager;
import com.velsatia.asura.AsuraTestCase;

import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

public class AsuraUrbanAirshipTest extends AsuraTestCase
{
    @Test
    public void pushTakesOffWithTheChosenKeysAndAFailureIsOnlyLogged()
    {
        // The test assets hold development keys only.
        AsuraUrbanAirship.onCreate(true);
        assertFalse(UAirship.shared().m_xOptions.inProduction);
        assertFalse(UAirship.shared().m_xOptions.iapEnabled);
        assertTrue(PushManager.shared().getPreferences().isPushEnabled());
        String szPushID = PushManager.shared().getPreferences().getPushId();
        assertTrue(ShadowLog.getLogsForTag("UALib").stream().anyMatch(x -> x.msg.endsWith("App APID: " + szPushID)));

        AsuraUrbanAirship.onCreate(false);
        assertTrue(logged("AsuraUrbanAirship.onCreate(): take-off failed!!!"));
    }
}
