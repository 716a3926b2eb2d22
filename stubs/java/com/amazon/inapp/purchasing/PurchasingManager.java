/*
 * Stand-in for the Amazon app store's purchasing service, in memory with no network. It answers
 * later on the main thread, as the store does: the SDK's availability, the store user's id
 * (s_szUserID) and items from the catalogue the host gives it (s_xCatalogue; s_bItemDataFails
 * makes a catalogue request fail). A purchase answers unpaid (the user cancels), an item the
 * user is entitled to already answers ALREADY_ENTITLED and an unknown one INVALID_SKU; only test
 * code may set s_bNextPurchasePaid, which makes the next purchase succeed and adds its receipt.
 * Purchase updates page through the receipts it holds (s_iPageSize at a time) from an offset,
 * with the host's revoked SKUs on the first page.
 */
package com.amazon.inapp.purchasing;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class PurchasingManager
{
    public static boolean s_bSandboxMode = true;
    public static String s_szUserID = "user-1";
    public static final Map<String, Item> s_xCatalogue = new LinkedHashMap<>();
    public static boolean s_bItemDataFails = false;
    public static final List<Receipt> s_xReceipts = new ArrayList<>();
    public static final Set<String> s_xRevoked = new HashSet<>();
    public static int s_iPageSize = 10;
    public static boolean s_bNextPurchasePaid = false;

    private static BasePurchasingObserver s_xObserver = null;
    private static int s_iRequests = 0;

    private static void answer(Runnable reply)
    {
        new Handler(Looper.getMainLooper()).post(reply);
    }

    private static String nextRequestID()
    {
        return "request-" + (++s_iRequests);
    }

    public static void registerObserver(BasePurchasingObserver observer)
    {
        s_xObserver = observer;
        answer(() -> s_xObserver.onSdkAvailable(s_bSandboxMode));
    }

    public static String initiateGetUserIdRequest()
    {
        final String id = nextRequestID();
        answer(() -> s_xObserver.onGetUserIdResponse(new GetUserIdResponse(id, s_szUserID)));
        return id;
    }

    public static String initiateItemDataRequest(Set<String> skus)
    {
        final String id = nextRequestID();
        final Set<String> asked = new HashSet<>(skus);
        answer(() ->
        {
            Map<String, Item> items = new HashMap<>();
            Set<String> unavailable = new HashSet<>();
            for (String sku : asked)
            {
                if (s_xCatalogue.containsKey(sku))
                {
                    items.put(sku, s_xCatalogue.get(sku));
                }
                else
                {
                    unavailable.add(sku);
                }
            }
            ItemDataResponse.ItemDataRequestStatus status = s_bItemDataFails ? ItemDataResponse.ItemDataRequestStatus.FAILED
                : unavailable.isEmpty() ? ItemDataResponse.ItemDataRequestStatus.SUCCESSFUL
                : ItemDataResponse.ItemDataRequestStatus.SUCCESSFUL_WITH_UNAVAILABLE_SKUS;
            s_xObserver.onItemDataResponse(new ItemDataResponse(id, status, unavailable, items));
        });
        return id;
    }

    private static boolean entitled(String sku)
    {
        for (Receipt receipt : s_xReceipts)
        {
            if (receipt.getSku().equals(sku) && receipt.getItemType() == Item.ItemType.ENTITLED)
            {
                return true;
            }
        }
        return false;
    }

    public static String initiatePurchaseRequest(final String sku)
    {
        final String id = nextRequestID();
        final boolean paid = s_bNextPurchasePaid;
        s_bNextPurchasePaid = false;
        answer(() ->
        {
            Item item = s_xCatalogue.get(sku);
            PurchaseResponse response;
            if (item == null)
            {
                response = new PurchaseResponse(id, s_szUserID, PurchaseResponse.PurchaseRequestStatus.INVALID_SKU, null);
            }
            else if (entitled(sku))
            {
                response = new PurchaseResponse(id, s_szUserID, PurchaseResponse.PurchaseRequestStatus.ALREADY_ENTITLED, null);
            }
            else if (paid)
            {
                Receipt receipt = new Receipt(sku, item.getItemType(), null);
                s_xReceipts.add(receipt);
                response = new PurchaseResponse(id, s_szUserID, PurchaseResponse.PurchaseRequestStatus.SUCCESSFUL, receipt);
            }
            else
            {
                response = new PurchaseResponse(id, s_szUserID, PurchaseResponse.PurchaseRequestStatus.FAILED, null);
            }
            s_xObserver.onPurchaseResponse(response);
        });
        return id;
    }

    public static String initiatePurchaseUpdatesRequest(final Offset offset)
    {
        final String id = nextRequestID();
        answer(() ->
        {
            int end = Math.min(s_xReceipts.size(), offset.m_iIndex + s_iPageSize);
            List<Receipt> page = new ArrayList<>(s_xReceipts.subList(Math.min(offset.m_iIndex, end), end));
            Set<String> revoked = offset.m_iIndex == 0 ? new HashSet<>(s_xRevoked) : new HashSet<String>();
            s_xObserver.onPurchaseUpdatesResponse(new PurchaseUpdatesResponse(id, s_szUserID, page, revoked, new Offset(end), end < s_xReceipts.size()));
        });
        return id;
    }
}
