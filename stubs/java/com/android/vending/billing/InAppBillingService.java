/*
 * Stand-in for Google Play's in-app billing service (version 3), the host's side of what the app
 * binds to. In memory, no network: billing is supported; it lists only the SKU details it is given
 * and owns only the purchases it is given; its purchase screen answers as a user who cancels.
 * Only test code may make it answer paid, by setting m_axNextPurchase to signed purchase data.
 * The host (a test or the start) binds it to the service's intent; the store screen's answer is
 * what the host hands back as the activity result.
 */
package com.android.vending.billing;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class InAppBillingService extends IInAppBillingService.Stub
{
    public static final int RESULT_USER_CANCELED = 1;
    public static final int RESULT_ITEM_ALREADY_OWNED = 7;
    public static final int RESULT_ITEM_NOT_OWNED = 8;

    private final Context m_xContext;
    /** SKU details JSON by SKU. */
    public final Map<String, String> m_xSkuDetails = new LinkedHashMap<>();
    /** Owned purchases: purchase data JSON to its signature. */
    public final Map<String, String> m_xOwned = new LinkedHashMap<>();
    /** {data, signature} that the next purchase screen answers with; null answers as a user who cancels. */
    public String[] m_axNextPurchase = null;

    private int m_iAnswerCode = Activity.RESULT_CANCELED;
    private Intent m_xAnswer = null;

    public InAppBillingService(Context context)
    {
        m_xContext = context;
    }

    @Override
    public synchronized int isBillingSupported(int apiVersion, String packageName, String type)
    {
        return 0;
    }

    @Override
    public synchronized Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle)
    {
        ArrayList<String> details = new ArrayList<>();
        for (String sku : skusBundle.getStringArrayList("ITEM_ID_LIST"))
        {
            if (m_xSkuDetails.containsKey(sku))
            {
                details.add(m_xSkuDetails.get(sku));
            }
        }
        Bundle answer = response(0);
        answer.putStringArrayList("DETAILS_LIST", details);
        return answer;
    }

    private static String skuOf(String data)
    {
        try
        {
            return new JSONObject(data).getString("productId");
        }
        catch (JSONException e)
        {
            return null;
        }
    }

    private String ownedDataFor(String sku)
    {
        for (String data : m_xOwned.keySet())
        {
            if (sku.equals(skuOf(data)))
            {
                return data;
            }
        }
        return null;
    }

    @Override
    public synchronized Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload)
    {
        if (ownedDataFor(sku) != null)
        {
            return response(RESULT_ITEM_ALREADY_OWNED);
        }
        Intent screen = new Intent("com.android.vending.billing.PURCHASE").putExtra("ITEM_ID", sku);
        m_xAnswer = new Intent();
        if (m_axNextPurchase == null)
        {
            m_iAnswerCode = Activity.RESULT_CANCELED;
            m_xAnswer.putExtra("RESPONSE_CODE", RESULT_USER_CANCELED);
        }
        else
        {
            m_iAnswerCode = Activity.RESULT_OK;
            m_xAnswer.putExtra("RESPONSE_CODE", 0);
            m_xAnswer.putExtra("INAPP_PURCHASE_DATA", m_axNextPurchase[0]);
            m_xAnswer.putExtra("INAPP_DATA_SIGNATURE", m_axNextPurchase[1]);
            m_xOwned.put(m_axNextPurchase[0], m_axNextPurchase[1]);
            m_axNextPurchase = null;
        }
        Bundle answer = response(0);
        answer.putParcelable("BUY_INTENT", PendingIntent.getActivity(m_xContext, 0, screen, PendingIntent.FLAG_IMMUTABLE));
        return answer;
    }

    /** The result code the last purchase screen closed with. */
    public int answerCode()
    {
        return m_iAnswerCode;
    }

    /** The data the last purchase screen closed with. */
    public Intent answer()
    {
        return m_xAnswer;
    }

    @Override
    public synchronized Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken)
    {
        ArrayList<String> skus = new ArrayList<>();
        for (String data : m_xOwned.keySet())
        {
            skus.add(skuOf(data));
        }
        Bundle answer = response(0);
        answer.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", skus);
        answer.putStringArrayList("INAPP_PURCHASE_DATA_LIST", new ArrayList<>(m_xOwned.keySet()));
        answer.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", new ArrayList<>(m_xOwned.values()));
        return answer;
    }

    @Override
    public synchronized int consumePurchase(int apiVersion, String packageName, String purchaseToken)
    {
        for (String data : m_xOwned.keySet())
        {
            try
            {
                if (purchaseToken.equals(new JSONObject(data).optString("purchaseToken")))
                {
                    m_xOwned.remove(data);
                    return 0;
                }
            }
            catch (JSONException e)
            {
                // not a purchase of this token
            }
        }
        return RESULT_ITEM_NOT_OWNED;
    }

    private static Bundle response(int code)
    {
        Bundle answer = new Bundle();
        answer.putInt("RESPONSE_CODE", code);
        return answer;
    }
}
