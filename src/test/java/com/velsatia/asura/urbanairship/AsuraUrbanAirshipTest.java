package com.velsatia.asura.urbanairship;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.urbanairship.UAirship;
import com.urbanairship.push.PushManager;
import com.velsatia.asura.Asura;
import com.velsatia.asura.AsuraTestCase;

import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

public class AsuraUrbanAirshipTest extends AsuraTestCase
{
    @Test
    public void theAppsStartSetsUpPushWithTheShippedKeysAndAProductionTakeOffWorks()
    {
        // The engine stand-in is no submission build, so the start took off with the development keys.
        assertSame(Asura.getApplication(), UAirship.shared().m_xApplication);
        assertFalse(UAirship.shared().m_xOptions.inProduction);
        assertFalse(UAirship.shared().m_xOptions.iapEnabled);
        assertTrue(PushManager.shared().getPreferences().isPushEnabled());
        String szPushID = PushManager.shared().getPreferences().getPushId();
        assertTrue(ShadowLog.getLogsForTag("UALib").stream().anyMatch(x -> x.msg.endsWith("App APID: " + szPushID)));

        AsuraUrbanAirship.onCreate(false);
        assertTrue(UAirship.shared().m_xOptions.inProduction);
        assertFalse(logged("take-off failed"));
    }
}
