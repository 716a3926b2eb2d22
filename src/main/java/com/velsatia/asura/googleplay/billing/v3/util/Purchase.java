package com.velsatia.asura.googleplay.billing.v3.util;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A purchase as the billing service reports it: its signed JSON data and the signature.
 */
public class Purchase
{
    private final String m_szSKU;
    private final String m_szToken;

    Purchase( String szPurchaseData ) throws JSONException
    {
        JSONObject xData = new JSONObject( szPurchaseData );
        m_szSKU = xData.getString( "productId" );
        m_szToken = xData.optString( "purchaseToken" );
    }

    public String getSku()
    {
        return m_szSKU;
    }

    String getToken()
    {
        return m_szToken;
    }
}
