/*
 * Stand-in for the Fuse SDK's ad callback; each event does nothing unless overridden.
 */
package com.fusepowered.util;

public class FuseAdCallback
{
    public void adAvailabilityResponse(int available, int numberOfAds)
    {
    }

    public void adClicked()
    {
    }

    public void adDisplayed()
    {
    }

    public void adWillClose()
    {
    }
}
