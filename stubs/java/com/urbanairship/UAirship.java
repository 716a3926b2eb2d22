/*
 * Stand-in for Urban Airship's entry point, with no network: take-off keeps the app and its
 * options, and fails when the chosen environment's keys are missing.
 */
package com.urbanairship;

import android.app.Application;

public class UAirship
{
    private static UAirship s_xShared = null;

    public final Application m_xApplication;
    public final AirshipConfigOptions m_xOptions;

    private UAirship(Application application, AirshipConfigOptions options)
    {
        m_xApplication = application;
        m_xOptions = options;
    }

    public static void takeOff(Application application, AirshipConfigOptions options)
    {
        if (!options.isValid())
        {
            throw new IllegalArgumentException("Application configuration is invalid.");
        }
        s_xShared = new UAirship(application, options);
    }

    public static UAirship shared()
    {
        if (s_xShared == null)
        {
            throw new IllegalStateException("takeOff must be called first.");
        }
        return s_xShared;
    }
}
