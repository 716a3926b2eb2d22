package com.velsatia.asura.googleplay.billing.v3.util;

import java.util.HashMap;
import java.util.Map;

/**
 * What an inventory query found: the purchases the user owns and the listings asked for, by SKU.
 */
public class Inventory
{
    final Map<String, Purchase> m_xPurchases = new HashMap<String, Purchase>();
    final Map<String, SkuDetails> m_xDetails = new HashMap<String, SkuDetails>();

    public Purchase getPurchase( String szSKU )
    {
        return m_xPurchases.get( szSKU );
    }

    public SkuDetails getSkuDetails( String szSKU )
    {
        return m_xDetails.get( szSKU );
    }
}
