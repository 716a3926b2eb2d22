/*
 * Stand-in for an item of the Amazon app store's catalogue.
 */
package com.amazon.inapp.purchasing;

public class Item
{
    public enum ItemType
    {
        CONSUMABLE, ENTITLED, SUBSCRIPTION
    }

    private final String m_szSKU;
    private final ItemType m_eType;
    private final String m_szPrice;
    private final String m_szTitle;
    private final String m_szDescription;

    public Item(String sku, ItemType type, String price, String title, String description)
    {
        m_szSKU = sku;
        m_eType = type;
        m_szPrice = price;
        m_szTitle = title;
        m_szDescription = description;
    }

    public String getSku()
    {
        return m_szSKU;
    }

    public ItemType getItemType()
    {
        return m_eType;
    }

    public String getPrice()
    {
        return m_szPrice;
    }

    public String getTitle()
    {
        return m_szTitle;
    }

    public String getDescription()
    {
        return m_szDescription;
    }
}
