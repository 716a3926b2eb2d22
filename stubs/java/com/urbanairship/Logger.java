/*
 * Stand-in for Urban Airship's logger: it writes to the Android log under the tag "UALib".
 */
package com.urbanairship;

import android.util.Log;

public class Logger
{
    public static void info(String message)
    {
        Log.i("UALib", message);
    }

    public static void error(String message)
    {
        Log.e("UALib", message);
    }
}
