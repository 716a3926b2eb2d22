/*
 * Stand-in for the games API's status codes.
 */
package com.google.android.gms.games;

public class GamesStatusCodes
{
    public static final int STATUS_OK = 0;
    public static final int STATUS_CLIENT_RECONNECT_REQUIRED = 2;
    public static final int STATUS_NETWORK_ERROR_NO_DATA = 4;

    public static String getStatusString(int statusCode)
    {
        switch (statusCode)
        {
            case STATUS_OK: return "STATUS_OK";
            case STATUS_CLIENT_RECONNECT_REQUIRED: return "STATUS_CLIENT_RECONNECT_REQUIRED";
            case STATUS_NETWORK_ERROR_NO_DATA: return "STATUS_NETWORK_ERROR_NO_DATA";
            // Only three status codes are named in this stub, while the real GamesStatusCodes
            // defines many more.
            default: return "unknown status: " + statusCode;
        }
    }
}
