/*
 * Stand-in for Google Play services' connection result: an error code, and for SIGN_IN_REQUIRED
 * a resolution, the sign-in screen, which the activity starts for its result.
 */
package com.google.android.gms.common;

import android.app.Activity;
import android.content.Intent;

public class ConnectionResult
{
    public static final int SUCCESS = 0;
    public static final int SIGN_IN_REQUIRED = 4;
    public static final int NETWORK_ERROR = 7;
    public static final String ACTION_SIGN_IN = "com.google.android.gms.SIGN_IN";

    private final int m_iErrorCode;

    public ConnectionResult(int errorCode)
    {
        m_iErrorCode = errorCode;
    }

    public int getErrorCode()
    {
        return m_iErrorCode;
    }

    public boolean hasResolution()
    {
        return m_iErrorCode == SIGN_IN_REQUIRED;
    }

    public void startResolutionForResult(Activity activity, int requestCode)
    {
        activity.startActivityForResult(new Intent(ACTION_SIGN_IN), requestCode);
    }

    @Override
    public String toString()
    {
        return "ConnectionResult{errorCode=" + m_iErrorCode + "}";
    }
}
