/*
 * Stand-in for Urban Airship's push manager, with no network: enabling push (after take-off)
 * gives the app a push id, a random UUID.
 */
package com.urbanairship.push;

import com.urbanairship.UAirship;

import java.util.UUID;

public class PushManager
{
    private static final PushManager s_xShared = new PushManager();
    private final PushPreferences m_xPreferences = new PushPreferences();

    public static void enablePush()
    {
        UAirship.shared();
        s_xShared.m_xPreferences.m_bEnabled = true;
        if (s_xShared.m_xPreferences.m_szPushID == null)
        {
            s_xShared.m_xPreferences.m_szPushID = UUID.randomUUID().toString();
        }
    }

    public static PushManager shared()
    {
        return s_xShared;
    }

    public PushPreferences getPreferences()
    {
        return m_xPreferences;
    }
}
