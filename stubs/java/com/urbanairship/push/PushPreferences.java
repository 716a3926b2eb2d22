/*
 * Stand-in for Urban Airship's push preferences: whether push is on and the push id it was given.
 */
package com.urbanairship.push;

public class PushPreferences
{
    boolean m_bEnabled = false;
    String m_szPushID = null;

    public boolean isPushEnabled()
    {
        return m_bEnabled;
    }

    public String getPushId()
    {
        return m_szPushID;
    }
}
