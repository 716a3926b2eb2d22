/*
 * Stand-in for the market's in-app billing service (the first billing API), the host's side of
 * what the app binds to. In memory, no network; it answers as the market does, with its
 * broadcasts to the app: billing is supported; a purchase's response code is "user canceled";
 * a restore finds only what m_xOwned holds (nothing unless the host gives it) and ends with
 * m_iRestoreResponse; confirmations are accepted. Purchase information is signed by m_xSigner, which only test code sets (with a
 * key the test makes); unsigned, the app accepts no purchase. Only test code may set
 * m_bNextPurchasePaid. refund() is the store refunding a product.
 */
package com.android.vending.billing;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MarketBillingService extends IMarketBillingService.Stub
{
    public static final int PURCHASED = 0;
    public static final int REFUNDED = 2;

    private final Context m_xContext;
    private long m_lLastRequestID = 0;
    private int m_iLastNotification = 0;
    /** Notifications not yet confirmed: id to {productId, purchaseState}. */
    private final Map<String, Object[]> m_xNotifications = new HashMap<>();

    public final List<String> m_xOwned = new ArrayList<>();
    public final List<String> m_xConfirmed = new ArrayList<>();
    public final List<String> m_xPurchaseRequests = new ArrayList<>();
    public Function<String, String> m_xSigner = null;
    public boolean m_bNextPurchasePaid = false;
    /** The response code a restore ends with; the host sets another to make it fail. */
    public int m_iRestoreResponse = 0;

    public MarketBillingService(Context context)
    {
        m_xContext = context;
    }

    private void broadcast(Intent intent)
    {
        m_xContext.sendBroadcast(intent.setPackage(m_xContext.getPackageName()));
    }

    private void respond(long requestID, int responseCode)
    {
        broadcast(new Intent("com.android.vending.billing.RESPONSE_CODE").putExtra("request_id", requestID).putExtra("response_code", responseCode));
    }

    private String notify(String productID, int state)
    {
        String id = "notification-" + (++m_iLastNotification);
        m_xNotifications.put(id, new Object[] {productID, state});
        broadcast(new Intent("com.android.vending.billing.IN_APP_NOTIFY").putExtra("notification_id", id));
        return id;
    }

    private void sendPurchaseStates(long nonce, List<Object[]> orders)
    {
        try
        {
            JSONArray list = new JSONArray();
            for (Object[] order : orders)
            {
                JSONObject json = new JSONObject().put("productId", order[0]).put("purchaseState", order[1]);
                if (order[2] != null)
                {
                    json.put("notificationId", order[2]);
                }
                list.put(json);
            }
            String data = new JSONObject().put("nonce", nonce).put("orders", list).toString();
            String signature = m_xSigner == null ? "" : m_xSigner.apply(data);
            broadcast(new Intent("com.android.vending.billing.PURCHASE_STATE_CHANGED").putExtra("inapp_signed_data", data).putExtra("inapp_signature", signature));
        }
        catch (JSONException e)
        {
            throw new IllegalStateException(e);
        }
    }

    public void refund(String productID)
    {
        m_xOwned.remove(productID);
        notify(productID, REFUNDED);
    }

    @Override
    public synchronized Bundle sendBillingRequest(Bundle request)
    {
        Bundle answer = new Bundle();
        answer.putInt("RESPONSE_CODE", 0);
        String method = request.getString("BILLING_REQUEST");
        if ("CHECK_BILLING_SUPPORTED".equals(method))
        {
            return answer;
        }
        long requestID = ++m_lLastRequestID;
        answer.putLong("REQUEST_ID", requestID);
        if ("REQUEST_PURCHASE".equals(method))
        {
            String productID = request.getString("ITEM_ID");
            m_xPurchaseRequests.add(productID);
            Intent screen = new Intent("com.android.vending.billing.PURCHASE").putExtra("ITEM_ID", productID);
            answer.putParcelable("PURCHASE_INTENT", PendingIntent.getActivity(m_xContext, 0, screen, PendingIntent.FLAG_IMMUTABLE));
            if (m_bNextPurchasePaid)
            {
                m_bNextPurchasePaid = false;
                m_xOwned.add(productID);
                respond(requestID, 0);
                notify(productID, PURCHASED);
            }
            else
            {
                respond(requestID, 1);
            }
        }
        else if ("GET_PURCHASE_INFORMATION".equals(method))
        {
            List<Object[]> orders = new ArrayList<>();
            for (String id : request.getStringArray("NOTIFY_IDS"))
            {
                Object[] order = m_xNotifications.get(id);
                if (order != null)
                {
                    orders.add(new Object[] {order[0], order[1], id});
                }
            }
            sendPurchaseStates(request.getLong("NONCE"), orders);
            respond(requestID, 0);
        }
        else if ("RESTORE_TRANSACTIONS".equals(method))
        {
            List<Object[]> orders = new ArrayList<>();
            for (String productID : m_xOwned)
            {
                orders.add(new Object[] {productID, PURCHASED, null});
            }
            if (!orders.isEmpty() && m_iRestoreResponse == 0)
            {
                sendPurchaseStates(request.getLong("NONCE"), orders);
            }
            respond(requestID, m_iRestoreResponse);
        }
        else if ("CONFIRM_NOTIFICATIONS".equals(method))
        {
            for (String id : request.getStringArray("NOTIFY_IDS"))
            {
                m_xNotifications.remove(id);
                m_xConfirmed.add(id);
            }
            respond(requestID, 0);
        }
        return answer;
    }
}
