/*
 * Stand-in for Amazon GameCircle's service states.
 */
package com.amazon.ags.api;

public enum AmazonGamesStatus
{
    INITIALIZING, SERVICE_CONNECTED, CANNOT_BIND, CANNOT_AUTHORIZE, NOT_AUTHORIZED, NOT_AUTHENTICATED
}
