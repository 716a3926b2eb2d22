/*
 * Stand-in for the Tapjoy SDK's log switch: keeps whether logging is on.
 */
package com.tapjoy;

public class TapjoyLog
{
    static boolean s_bEnabled = true;

    public static void enableLogging(boolean enable)
    {
        s_bEnabled = enable;
    }
}
