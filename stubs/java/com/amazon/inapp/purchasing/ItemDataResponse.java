/*
 * Stand-in for the Amazon purchasing SDK's answer to a catalogue request.
 */
package com.amazon.inapp.purchasing;

import java.util.Map;
import java.util.Set;

public class ItemDataResponse
{
    public enum ItemDataRequestStatus
    {
        SUCCESSFUL, SUCCESSFUL_WITH_UNAVAILABLE_SKUS, FAILED
    }

    private final String m_szRequestID;
    private final ItemDataRequestStatus m_eStatus;
    private final Set<String> m_xUnavailable;
    private final Map<String, Item> m_xItems;

    ItemDataResponse(String requestID, ItemDataRequestStatus status, Set<String> unavailable, Map<String, Item> items)
    {
        m_szRequestID = requestID;
        m_eStatus = status;
        m_xUnavailable = unavailable;
        m_xItems = items;
    }

    public String getRequestId()
    {
        return m_szRequestID;
    }

    public ItemDataRequestStatus getItemDataRequestStatus()
    {
        return m_eStatus;
    }

    public Set<String> getUnavailableSkus()
    {
        return m_xUnavailable;
    }

    public Map<String, Item> getItemData()
    {
        return m_xItems;
    }
}
