/*
 * Parses one product's listing JSON once, in the constructor, and then serves the stored strings;
 * the SKU is the only required field.
 */
package com.velsatia.asura.googleplay.billing.v3.util;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A product's store listing, from the JSON the billing service gives for it.
 */
public class SkuDetails
{
    final String m_szSKU;
    private final String m_szTitle;
    private final String m_szDescription;
    private final String m_szPrice;

    SkuDetails( String szJSON ) throws JSONException
    {
        JSONObject xDetails = new JSONObject( szJSON );
        // getString throws JSONException when productId is missing, so construction fails, while
        // optString gives an empty string for any absent field below.
        m_szSKU = xDetails.getString( "productId" );
        m_szTitle = xDetails.optString( "title" );
        m_szDescription = xDetails.optString( "description" );
        m_szPrice = xDetails.optString( "price" );
    }

    public String getTitle()
    {
        return m_szTitle;
    }

    public String getDescription()
    {
        return m_szDescription;
    }

    public String getPrice()
    {
        return m_szPrice;
    }
}
