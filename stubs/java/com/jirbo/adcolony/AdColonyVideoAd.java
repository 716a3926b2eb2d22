/*
 * Stand-in for an AdColony video ad of one zone: ready when the zone was configured; showing it
 * plays it at once and reports the zone's reward to the reward listeners.
 */
package com.jirbo.adcolony;

public class AdColonyVideoAd
{
    private final String m_szZone;

    public AdColonyVideoAd(String zone)
    {
        m_szZone = zone;
    }

    public boolean isReady()
    {
        return AdColony.s_xZones.contains(m_szZone);
    }

    public void showV4VC(AdColonyVideoListener listener)
    {
        listener.onAdColonyVideoStarted();
        Object[] reward = AdColony.s_xRewards.get(m_szZone);
        for (AdColonyV4VCListener rewardListener : AdColony.s_xRewardListeners)
        {
            rewardListener.onV4VCResult(reward != null, reward != null ? (String) reward[0] : "", reward != null ? (Integer) reward[1] : 0);
        }
        listener.onAdColonyVideoFinished();
    }
}
