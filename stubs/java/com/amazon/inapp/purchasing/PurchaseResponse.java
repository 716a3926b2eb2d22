/*
 * Stand-in for the Amazon purchasing SDK's answer to a purchase request.
 */
package com.amazon.inapp.purchasing;

public class PurchaseResponse
{
    public enum PurchaseRequestStatus
    {
        SUCCESSFUL, FAILED, INVALID_SKU, ALREADY_ENTITLED
    }

    private final String m_szRequestID;
    private final String m_szUserID;
    private final PurchaseRequestStatus m_eStatus;
    private final Receipt m_xReceipt;

    PurchaseResponse(String requestID, String userID, PurchaseRequestStatus status, Receipt receipt)
    {
        m_szRequestID = requestID;
        m_szUserID = userID;
        m_eStatus = status;
        m_xReceipt = receipt;
    }

    public String getRequestId()
    {
        return m_szRequestID;
    }

    public String getUserId()
    {
        return m_szUserID;
    }

    public PurchaseRequestStatus getPurchaseRequestStatus()
    {
        return m_eStatus;
    }

    public Receipt getReceipt()
    {
        return m_xReceipt;
    }
}
