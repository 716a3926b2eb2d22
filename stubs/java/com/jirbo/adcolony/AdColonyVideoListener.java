/*
 * Stand-in for the AdColony SDK's video listener.
 */
package com.jirbo.adcolony;

public interface AdColonyVideoListener
{
    void onAdColonyVideoStarted();

    void onAdColonyVideoFinished();
}
