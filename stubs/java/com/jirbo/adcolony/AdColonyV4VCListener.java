/*
 * Stand-in for the AdColony SDK's listener for rewards earned by watching a video.
 */
package com.jirbo.adcolony;

public interface AdColonyV4VCListener
{
    void onV4VCResult(boolean success, String currencyName, int currencyAmount);
}
