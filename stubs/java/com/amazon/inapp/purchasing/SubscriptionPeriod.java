/*
 * Stand-in for the period of an Amazon subscription.
 */
package com.amazon.inapp.purchasing;

import java.util.Date;

public class SubscriptionPeriod
{
    private final Date m_xStart;
    private final Date m_xEnd;

    public SubscriptionPeriod(Date start, Date end)
    {
        m_xStart = start;
        m_xEnd = end;
    }

    public Date getStartDate()
    {
        return m_xStart;
    }

    public Date getEndDate()
    {
        return m_xEnd;
    }
}
