/*
 * Drives in-app billing through an IabHelper: initialise sets the helper up and marks the class
 * connected, makePurchase launches one purchase at a time, and restoreTransactions walks a
 * lowercased SKU list in batches of 20. Each batch reports product details and owned items to
 * native callbacks. All state is static and shared by the listeners, which chain each batch query
 * to the next until the list is used up. Consumable and test purchases are consumed after a
 * purchase or a restore. Purchase and restore each block re-entry with a flag that their
 * completion listener clears.
 */
package com.velsatia.asura.googleplay.billing.v3;

import android.content.Intent;

import com.velsatia.asura.Asura;
import com.velsatia.asura.AsuraActivityWrapper;
import com.velsatia.asura.AsuraIAPSystem;
import com.velsatia.asura.AsuraLib;
import com.velsatia.asura.googleplay.AsuraGooglePlayAPI;
import com.velsatia.asura.googleplay.billing.v3.util.IabHelper;
import com.velsatia.asura.googleplay.billing.v3.util.IabResult;
import com.velsatia.asura.googleplay.billing.v3.util.Inventory;
import com.velsatia.asura.googleplay.billing.v3.util.Purchase;
import com.velsatia.asura.googleplay.billing.v3.util.SkuDetails;

import java.util.LinkedList;
import java.util.List;

public class AsuraGooglePlayBilling_V3
{
    /**
     * Batch size for inventory queries; with 45 SKUs the batches cover indices 0–20, 20–40 and
     * 40–45.
     */
    private static final int iIAP_OFFSET_INCREMENT = 20;

    /**
     * Set only by a successful setup callback and cleared by onDestroy; purchase and restore
     * refuse to run while it is false.
     */
    private static boolean s_bIsConnected = false;

    private static IabHelper s_xIABHelper = null;

    /**
     * Replaced, not modified, by each restore; batches are subList views of it, so it must not
     * change while a restore is running.
     */
    static LinkedList<String> s_xSKUList = new LinkedList<String>();
    /**
     * Start index of the next batch; batchRestoreTransactions adds 20 after issuing the query, so
     * the listener sees 20 while handling the first batch.
     */
    private static int s_iOffset;
    private static boolean s_bIsPurchaseInProgress;
    private static boolean s_bIsRestoringTransactions;
    /**
     * Counts consecutive failed inventory queries; reset on success and when retrying stops.
     */
    private static int s_iRestoreRetryAttempt = 0;
    /**
     * Consumables gathered across all batches and consumed in one call at the end;
     * restoreTransactions creates it, so the inventory listener depends on that call having run
     * first.
     */
    private static List<Purchase> s_xPurchasesToConsume = null;
    private static final String xTEST_PURCHASE = "android.test.purchased";

    private static IabHelper.QueryInventoryFinishedListener s_xGotInventoryListener = 
        new IabHelper.QueryInventoryFinishedListener() 
    {
        @Override
        public void onQueryInventoryFinished(IabResult xResult, Inventory xInventory) 
        {
            if (xResult.isSuccess()) 
            {
                for(String szSKU : s_xSKUList)
                {
                    // The inventory lookups use the stored SKU and the callbacks use the
                    // lowercased one; they match because restoreTransactions already lowercased
                    // the list.
                    String szFixedSKU = fixSKUName(szSKU);
                    
                    if (s_iOffset == iIAP_OFFSET_INCREMENT) // Only restore purchases the first time around.
                    {
                        Purchase xPurchase = xInventory.getPurchase(szSKU);
                        if (xPurchase!=null)
                        {
                            Asura.OutputToDebugger.info("  Restoring Purchase: " + szSKU);
                            // Native code receives a hash of the SKU, not the string.
                            onPurchaseRestored(AsuraLib.getHashID(szFixedSKU));

                            if (AsuraIAPSystem.isPurchaseConsumable(szFixedSKU))
                            {
                                s_xPurchasesToConsume.add(xPurchase);
                            }
                        }
                    }
                    SkuDetails xDetails = xInventory.getSkuDetails(szSKU);
                    if (xDetails!=null)
                    {
                        onProductDataReceived(szFixedSKU, xDetails.getTitle(), xDetails.getDescription(), xDetails.getPrice());
                    }
                }
                // The test SKU is queued for consumption whenever it is owned, whether or not it
                // is in the list.
                Purchase xPurchase2 = xInventory.getPurchase("android.test.purchased");
                if (xPurchase2!=null)
                {
                    s_xPurchasesToConsume.add(xPurchase2);
                }
                s_iRestoreRetryAttempt = 0;
            } 
            else 
            {
                Asura.OutputToDebugger.info("  Failed to query inventory: " + xResult);
                ++s_iRestoreRetryAttempt;
                // Only response 6 is retried, up to ten times in a row; stepping the offset back
                // by 20 makes the next call re-query the same batch, e.g. a failure on the second
                // batch moves 40 back to 20.
                if ( xResult.getResponse() == 6 &&
                     s_iRestoreRetryAttempt <= 10)
                {
                    Asura.OutputToDebugger.info("    Retrying (" + s_iRestoreRetryAttempt +  "/" + 10 + ")"  );
                    s_iOffset = Math.max(0,s_iOffset-iIAP_OFFSET_INCREMENT);
                }
                else
                {
                    // Any other failure, or an eleventh one, stops retrying and leaves the offset
                    // unchanged.
                    Asura.OutputToDebugger.error("    Failed to query inventory. Aborting... " + xResult);
                    s_iRestoreRetryAttempt=0;
                }
            }
            // Chains to the next batch until the offset reaches the list size; with 45 SKUs the
            // check after the third batch sees 60 and finishes.
            if ( s_iOffset < s_xSKUList.size() )
            {
                batchRestoreTransactions();
            }
            else
            {
                if (!s_xPurchasesToConsume.isEmpty())
                {
                    // Consumption is asynchronous, so onTransactionsRestored below runs before it
                    // completes.
                    s_xIABHelper.consumeAsync(s_xPurchasesToConsume, s_xConsumeMultiFinishedListener);
                }
                // Clearing the flag here lets a later restoreTransactions start again.
                s_bIsRestoringTransactions = false;
                onTransactionsRestored();
            }
        }
    };
    
    private static IabHelper.OnConsumeMultiFinishedListener s_xConsumeMultiFinishedListener = 
        new IabHelper.OnConsumeMultiFinishedListener() 
    {
        @Override
        public void onConsumeMultiFinished(List<Purchase> purchases, List<IabResult> results) 
        {
            Asura.OutputToDebugger.info("Consume Finished");
            int i = 0;
            // Pairs each result with the purchase at the same index, so the purchases list must be
            // at least as long as the results list.
            for ( IabResult result : results)
            {
                Asura.OutputToDebugger.info("  Consumed " + purchases.get(i).getSku() + ": " + (result.isSuccess() ? "Success" : "Fail"));
                i++;
            }
        }
    };

    private static IabHelper.OnIabPurchaseFinishedListener s_xPurchaseFinishedListener = 
        new IabHelper.OnIabPurchaseFinishedListener()
    {
        @Override
        public void onIabPurchaseFinished(IabResult result, Purchase purchase) 
        {
            if (result.isSuccess()) 
            {
                Asura.OutputToDebugger.info("Purchase Success: " + result);
                String szSKU = fixSKUName(purchase.getSku());
                // The purchase is recorded before consumption starts; consume results are only
                // logged.
                AsuraIAPSystem.addNewPurchase(szSKU);
                
                if (  AsuraIAPSystem.isPurchaseConsumable(szSKU) ||
                      szSKU.equals(xTEST_PURCHASE) )
                {
                    s_xIABHelper.consumeAsync(purchase, s_xConsumeFinishedListener);
                }                
            } 
            else 
            {
                Asura.OutputToDebugger.error("Error during purchase: " + result);
                // No toast when the user cancelled the purchase
                switch (result.getResponse())
                {
                    case 1     : break;
                    case -1005 : break;
                    default:
                        Asura.displayToast("Error during purchase: " + result); 
                    break;
                }
            }
            // Cleared on success and failure alike, which allows the next makePurchase.
            s_bIsPurchaseInProgress=false;
        }
    };    

    private static IabHelper.OnConsumeFinishedListener s_xConsumeFinishedListener = 
        new IabHelper.OnConsumeFinishedListener() 
    {
        @Override
        public void onConsumeFinished(Purchase purchase, IabResult result) 
        {
            Asura.OutputToDebugger.info("  Consumed " + purchase.getSku() + ": " + (result.isSuccess() ? "Success" : "Fail"));
        }
    };
    
    /**
     * Implemented in native code; the same value is passed to launchPurchaseFlow and
     * handleActivityResult and also keys the stored result intent.
     */
    private static native int getAPIID();
    
    private static void batchRestoreTransactions()
    {
        // The query and the offset update both run later on the UI thread, after this method has
        // returned.
        Asura.getMainActivity().runOnUiThread(new Runnable() 
        {
            public void run() 
            {
                // Clamps the end to the list size: an offset of 40 with 45 SKUs gives 40 + min(5,
                // 20) = 45.
                int iEnd = s_iOffset + Math.min( s_xSKUList.size() - s_iOffset,(iIAP_OFFSET_INCREMENT));

                List<String> xSubList = s_xSKUList.subList(s_iOffset,iEnd);
                s_xIABHelper.queryInventoryAsync(true, xSubList, s_xGotInventoryListener);
                // Advanced after the query is issued; the listener relies on this value to spot
                // the first batch and to decide whether more batches remain.
                s_iOffset += iIAP_OFFSET_INCREMENT;
            }
        });   
    }
    
    private static String fixSKUName(String szSKU)
    {
        // Every SKU used in purchase and restore passes through here, so native callbacks always
        // receive lowercase names.
        return szSKU.toLowerCase();
    }
    
    public static void handleActivityResult(int iRequestCode)
    {
        // The result intent is fetched from the activity wrapper by API ID rather than passed in.
        Intent xResultData = AsuraActivityWrapper.retrieveIntentForAPI( getAPIID() );

        // Results that arrive after onDestroy are dropped.
        if (s_xIABHelper != null)
        {
            s_xIABHelper.handleActivityResult(getAPIID(), iRequestCode, xResultData);
        }
    }
    
    public static void initialise()
    {
        if (s_bIsConnected)
        {
            Asura.OutputToDebugger.error(" Already connected to Google Billing.");
        }
        else
        {
            s_bIsConnected=false;
            
            // The public key comes from native code via AsuraGooglePlayAPI.
            s_xIABHelper = new IabHelper(Asura.getMainActivity(), AsuraGooglePlayAPI.getPublicKey());

            s_xIABHelper.startSetup(
                new IabHelper.OnIabSetupFinishedListener() 
                {
                    public void onIabSetupFinished(IabResult result) 
                    {
                        // On failure the class stays disconnected and onConnected is never called.
                        if (!result.isSuccess())
                        {
                            Asura.OutputToDebugger.error("  Failed to setup in-app Billing: " + result);
                        } 
                        else
                        {
                            s_bIsConnected = true;
                            onConnected();
                        }
                    }
                }
            );
        }
    }
    
    private static native void onConnected();

    public static boolean isConnected()
    {
        return s_bIsConnected;
    }
    
    public static boolean isPurchaseInProgress() 
    {
        return s_bIsPurchaseInProgress;
    }   

    public static boolean isRestoringTransactions()
    {
        return s_bIsRestoringTransactions;
    }
    
    public static void makePurchase(String _szSKU) 
    {
        final String xSKU = fixSKUName(_szSKU);
        
        Asura.OutputToDebugger.info(" Starting Purchase Sequence for: " + xSKU);
        
        if (s_xIABHelper!=null & s_bIsConnected)
        {
            if (!s_bIsPurchaseInProgress)
            {
                // Set before posting to the UI thread, so a second call made before the flow
                // launches is rejected.
                s_bIsPurchaseInProgress=true;
                Asura.getMainActivity().runOnUiThread(new Runnable() 
                {
                    public void run() 
                    {
                        // Completion reaches s_xPurchaseFinishedListener through the helper once
                        // handleActivityResult forwards the result.
                        s_xIABHelper.launchPurchaseFlow(Asura.getMainActivity(), xSKU, getAPIID(), s_xPurchaseFinishedListener);
                    }
                });
            }
            else
            {
                Asura.OutputToDebugger.error("  Purchase already in progress");
            }
        }
        else
        {
            Asura.OutputToDebugger.error( "IAP system has not " + (s_xIABHelper==null ? "been initialised" : "connected!") );
        }
    }

    public static void onDestroy() 
    {       
        if (s_xIABHelper != null) 
        {
            s_xIABHelper.dispose();
        }
        // With the helper null, makePurchase and restoreTransactions only log an error until initialise connects again.
        s_xIABHelper = null;
        s_bIsConnected = false;
    }
    
    public static native void onProductDataReceived(String szSKU, String szTitle, String szDescription, String szPrice);
    public static native void onPurchaseRestored(int iSKUID);

    private static native void onTransactionsRestored();

    public static void restoreTransactions(boolean _bIsRestoringAll, String[] xSKUArray) 
    {
        if (s_xIABHelper!=null & s_bIsConnected)
        {
            if (!s_bIsRestoringTransactions)
            {
                s_bIsRestoringTransactions=true;
                
                Asura.OutputToDebugger.info("Starting Restore Sequence");
            
                // Fresh collections on each run, so nothing is left over from an earlier restore.
                s_xSKUList = new LinkedList<String>();
                s_xPurchasesToConsume = new LinkedList<Purchase>();
                
                for(String szSKU : xSKUArray)
                {
                    String szFinalisedSKU = fixSKUName(szSKU);
                    s_xSKUList.add(szFinalisedSKU);
                }
                // Starting at 0 means the first batch leaves the offset at 20, which the listener
                // treats as the first pass.
                s_iOffset = 0;
                // Resets the retry count so failures from an earlier restore do not use up this
                // run's ten retries.
                s_iRestoreRetryAttempt = 0;
                batchRestoreTransactions();
            }
            else
            {
                Asura.OutputToDebugger.error("Already restoring Transactions!");
            }
        }
        else
        {
            Asura.OutputToDebugger.error( "IAP system has not " + (s_xIABHelper==null ? "been initialised" : "connected!") );
        }
    }

}
