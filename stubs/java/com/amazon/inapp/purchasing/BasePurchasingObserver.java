/*
 * Stand-in for the Amazon purchasing SDK's observer; each answer does nothing unless overridden.
 */
package com.amazon.inapp.purchasing;

import android.content.Context;

public class BasePurchasingObserver
{
    public BasePurchasingObserver(Context context)
    {
    }

    public void onSdkAvailable(boolean isSandboxMode)
    {
    }

    public void onGetUserIdResponse(GetUserIdResponse response)
    {
    }

    public void onItemDataResponse(ItemDataResponse response)
    {
    }

    public void onPurchaseResponse(PurchaseResponse response)
    {
    }

    public void onPurchaseUpdatesResponse(PurchaseUpdatesResponse response)
    {
    }
}
