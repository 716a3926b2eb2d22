/*
 * Stand-in for the Amazon purchasing SDK's page of a user's purchase history.
 */
package com.amazon.inapp.purchasing;

import java.util.Collection;
import java.util.Set;

public class PurchaseUpdatesResponse
{
    public enum PurchaseUpdatesRequestStatus
    {
        SUCCESSFUL, FAILED
    }

    private final String m_szRequestID;
    private final String m_szUserID;
    private final Collection<Receipt> m_xReceipts;
    private final Set<String> m_xRevoked;
    private final Offset m_xOffset;
    private final boolean m_bMore;

    PurchaseUpdatesResponse(String requestID, String userID, Collection<Receipt> receipts, Set<String> revoked, Offset offset, boolean more)
    {
        m_szRequestID = requestID;
        m_szUserID = userID;
        m_xReceipts = receipts;
        m_xRevoked = revoked;
        m_xOffset = offset;
        m_bMore = more;
    }

    public String getRequestId()
    {
        return m_szRequestID;
    }

    public String getUserId()
    {
        return m_szUserID;
    }

    public PurchaseUpdatesRequestStatus getPurchaseUpdatesRequestStatus()
    {
        return PurchaseUpdatesRequestStatus.SUCCESSFUL;
    }

    public Collection<Receipt> getReceipts()
    {
        return m_xReceipts;
    }

    public Set<String> getRevokedSkus()
    {
        return m_xRevoked;
    }

    public Offset getOffset()
    {
        return m_xOffset;
    }

    public boolean isMore()
    {
        return m_bMore;
    }
}
