/*
 * Stand-in for Google Play services' pending result; here the answer is ready at once.
 */
package com.google.android.gms.common.api;

import java.util.concurrent.TimeUnit;

public class PendingResult<R>
{
    private final R m_xResult;

    public PendingResult(R result)
    {
        m_xResult = result;
    }

    public R await(long time, TimeUnit units)
    {
        return m_xResult;
    }
}
