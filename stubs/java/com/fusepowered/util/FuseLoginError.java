/*
 * Stand-in for the Fuse SDK's login error: its code.
 */
package com.fusepowered.util;

public class FuseLoginError
{
    private final int m_iCode;

    public FuseLoginError(int code)
    {
        m_iCode = code;
    }

    public int getErrorCode()
    {
        return m_iCode;
    }
}
