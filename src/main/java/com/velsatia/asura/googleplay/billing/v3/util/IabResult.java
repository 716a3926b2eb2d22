package com.velsatia.asura.googleplay.billing.v3.util;

/**
 * The outcome of an in-app billing operation: the billing service's response code (0 is success)
 * or one of IabHelper's own negative codes, with a message.
 */
public class IabResult
{
    private final int m_iResponse;
    private final String m_szMessage;

    public IabResult( int iResponse, String szMessage )
    {
        m_iResponse = iResponse;
        m_szMessage = szMessage + " (response: " + iResponse + ")";
    }

    public int getResponse()
    {
        return m_iResponse;
    }

    public boolean isSuccess()
    {
        return m_iResponse == IabHelper.BILLING_RESPONSE_RESULT_OK;
    }

    @Override
    public String toString()
    {
        return "IabResult: " + m_szMessage;
    }
}
