package com.velsatia.asura.googleplay;

public class AsuraGooglePlayConsts
{
    // Request IDs
    public static final long s_liBILLING_RESPONSE_INVALID_REQUEST_ID = -1;
    // Intent actions that we are using for in-app billing
    public static final String s_szACTION_CONFIRM_NOTIFICATION       = "com.velsatia.asura.CONFIRM_NOTIFICATION";
    /**
     * The values in this block are compared against the strings the billing service sends and
     * expects, so they must match exactly.
     */
    public static final String s_szACTION_GET_PURCHASE_INFORMATION   = "com.velsatia.asura.GET_PURCHASE_INFORMATION";
    public static final String s_szACTION_PURCHASE_STATE_CHANGED     = "com.android.vending.billing.PURCHASE_STATE_CHANGED";
    public static final String s_szACTION_NOTIFY                     = "com.android.vending.billing.IN_APP_NOTIFY";
    public static final String s_szACTION_RESPONSE_CODE              = "com.android.vending.billing.RESPONSE_CODE";
    public static final String s_szACTION_RESTORE_TRANSACTIONS       = "com.velsatia.asura.RESTORE_TRANSACTIONS";
    public static final String s_szMARKET_BILLING_SERVICE_ACTION     = "com.android.vending.billing.MarketBillingService.BIND";

    // Keys for extras in intents/messages that we receive from the MarketBillingService
    public static final String s_szINAPP_SIGNED_DATA = "inapp_signed_data";
    public static final String s_szINAPP_SIGNATURE   = "inapp_signature";
    public static final String s_szINAPP_REQUEST_ID  = "request_id";
    public static final String s_szINAPP_RESPONSE_CODE = "response_code";
    public static final String s_szNOTIFICATION_ID   = "notification_id";
    
    // Keys for extras in the intents/messages that we send to the MarketBillingService
    public static final String s_szBILLING_REQUEST_METHOD       = "BILLING_REQUEST";
    public static final String s_szBILLING_REQUEST_API_VERSION  = "API_VERSION";
    public static final String s_szBILLING_REQUEST_PACKAGE_NAME = "PACKAGE_NAME";
    public static final String s_szBILLING_REQUEST_ITEM_ID      = "ITEM_ID";
    public static final String s_szBILLING_REQUEST_NOTIFY_IDS   = "NOTIFY_IDS";
    public static final String s_szBILLING_REQUEST_DEVELOPER_PAYLOAD = "DEVELOPER_PAYLOAD";
    public static final String s_szBILLING_REQUEST_NONCE        = "NONCE";

    // Keys for the responses from the MarketBillingService
    public static final String s_szBILLING_RESPONSE_RESPONSE_CODE  = "RESPONSE_CODE";
    public static final String s_szBILLING_RESPONSE_PURCHASE_INTENT = "PURCHASE_INTENT";
    public static final String s_szBILLING_RESPONSE_REQUEST_ID     = "REQUEST_ID";

    /**
     * Declaration order fixes each state's ordinal, which valueOf(int) maps from. Reordering
     * changes what each number means.
     */
    public enum PurchaseState
    {
        // Responses to requestPurchase or restoreTransactions.
        PURCHASED, // User was charged for the order.
        CANCELED,  // The charge failed on the server.
        REFUNDED;  // User received a refund for the order.

        // Converts from an ordinal value to the PurchaseState
        public static PurchaseState valueOf(int iPurchaseState)
        {
            PurchaseState[] xPurchaseStateValues = PurchaseState.values();
            return (iPurchaseState < 0 || iPurchaseState >= xPurchaseStateValues.length) ? CANCELED : xPurchaseStateValues[iPurchaseState];
        }
    }

    /**
     * Declaration order fixes the numeric codes 0 to 6, so constants must not be reordered or
     * inserted.
     */
    public enum ResponseCode
    {
        RESULT_OK, RESULT_USER_CANCELED, RESULT_SERVICE_UNAVAILABLE, RESULT_BILLING_UNAVAILABLE, RESULT_ITEM_UNAVAILABLE, RESULT_DEVELOPER_ERROR, RESULT_ERROR;

        // Converts from an ordinal value to the ResponseCode
        public static ResponseCode valueOf(int iResponseCode)
        {
            ResponseCode[] xResponseCodeValues = ResponseCode.values();
            return (iResponseCode < 0 || iResponseCode >= xResponseCodeValues.length) ? RESULT_ERROR : xResponseCodeValues[iResponseCode];
        }
    }
}
