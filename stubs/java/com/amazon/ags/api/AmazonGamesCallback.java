/*
 * Stand-in for Amazon GameCircle's service callback.
 */
package com.amazon.ags.api;

public interface AmazonGamesCallback
{
    void onServiceReady();

    void onServiceNotReady(AmazonGamesStatus reason);
}
