/*
 * Stand-in for Amazon GameCircle's answer to an achievement update.
 */
package com.amazon.ags.api.achievements;

public class UpdateProgressResponse
{
    private final boolean m_bError;

    public UpdateProgressResponse(boolean error)
    {
        m_bError = error;
    }

    public boolean isError()
    {
        return m_bError;
    }
}
