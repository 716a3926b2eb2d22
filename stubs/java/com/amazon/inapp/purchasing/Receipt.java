/*
 * Stand-in for an Amazon purchase receipt.
 */
package com.amazon.inapp.purchasing;

public class Receipt
{
    private final String m_szSKU;
    private final Item.ItemType m_eType;
    private final SubscriptionPeriod m_xPeriod;

    public Receipt(String sku, Item.ItemType type, SubscriptionPeriod period)
    {
        m_szSKU = sku;
        m_eType = type;
        m_xPeriod = period;
    }

    public String getSku()
    {
        return m_szSKU;
    }

    public Item.ItemType getItemType()
    {
        return m_eType;
    }

    public SubscriptionPeriod getSubscriptionPeriod()
    {
        return m_xPeriod;
    }
}
