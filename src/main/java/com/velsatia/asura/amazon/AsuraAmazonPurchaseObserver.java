/*
 * Receives the Amazon in-app purchasing callbacks and passes their results to AsuraAmazonAPI. When
 * the SDK becomes available, a user-ID request is started, and a successful answer sets the
 * current user. Each item-data SKU becomes a product ID by removing the app package-name prefix,
 * and that ID is reported with the item's price, title and description. A purchase response for a
 * different user changes the current user and restores purchases first, then reports the result;
 * every path ends by checking for new purchases. Purchase-update responses for the current user
 * report revoked SKUs, collect entitled items as hash IDs, store the paging offset and request
 * further pages until none remain.
 */
package com.velsatia.asura.amazon;

import android.app.Activity;

import com.amazon.inapp.purchasing.BasePurchasingObserver;
import com.amazon.inapp.purchasing.GetUserIdResponse;
import com.amazon.inapp.purchasing.Item;
import com.amazon.inapp.purchasing.ItemDataResponse;
import com.amazon.inapp.purchasing.Offset;
import com.amazon.inapp.purchasing.PurchaseResponse;
import com.amazon.inapp.purchasing.PurchaseUpdatesResponse;
import com.amazon.inapp.purchasing.PurchasingManager;
import com.amazon.inapp.purchasing.Receipt;
import com.amazon.inapp.purchasing.SubscriptionPeriod;
import com.velsatia.asura.Asura;
import com.velsatia.asura.AsuraLib;
import com.velsatia.asura.AsuraSharedPreferences;

import java.util.Arrays;
import java.util.Collection;
import java.util.Map;
import java.util.Set;

public class AsuraAmazonPurchaseObserver extends BasePurchasingObserver
{
	/**
	 * Package-private, so only code in this package can create the observer.
	 */
	AsuraAmazonPurchaseObserver(Activity xActivity) 
    {
        super( xActivity );
    }
	
	/**
	 * The user ID is requested as soon as the SDK is ready so that later purchase and update
	 * responses can be compared with it.
	 */
	public void onSdkAvailable(final boolean bIsSandboxMode) 
    {
    	Asura.OutputToDebugger.info( "onSdkAvailable received: " + (bIsSandboxMode ? "Sandbox Mode" : "Retail Mode") );

    	// Start an asynchronous request to Amazon to fetch user's ID	
        PurchasingManager.initiateGetUserIdRequest();
    }
    
    public void onGetUserIdResponse(final GetUserIdResponse xUserIdResponse) 
    {
    	Asura.OutputToDebugger.info( "onGetUserIdResponse received for " + xUserIdResponse.getRequestId() + ": " + xUserIdResponse.getUserIdRequestStatus() );
    	
        // On any status other than SUCCESSFUL the current user stays as it was, so update
        // responses keep being checked against the previous ID.
        if( xUserIdResponse.getUserIdRequestStatus() == GetUserIdResponse.GetUserIdRequestStatus.SUCCESSFUL )
        {
            AsuraAmazonAPI.setCurrentUser( xUserIdResponse.getUserId() );
        }
        else
        {
        	Asura.OutputToDebugger.info( "onGetUserIdResponse: Unable to get user ID." );
        }
    }
    
    public void onItemDataResponse(final ItemDataResponse xItemDataResponse) 
    {
    	Asura.OutputToDebugger.info( "onItemDataResponse received for " + xItemDataResponse.getRequestId() + ": " + xItemDataResponse.getItemDataRequestStatus() );

    	final ItemDataResponse.ItemDataRequestStatus xStatus = xItemDataResponse.getItemDataRequestStatus();
		
		// FAILED only notifies AsuraAmazonAPI and reports no product data.
		switch( xStatus )
        {
        	case FAILED:
                AsuraAmazonAPI.onFailedToRetrieveProductData();
                break;
        
        	// Unavailable SKUs are only logged, and the case then falls through so the SKUs that
        	// did resolve are still reported.
        	case SUCCESSFUL_WITH_UNAVAILABLE_SKUS:
        		final Set<String> xUnavailable = xItemDataResponse.getUnavailableSkus();
        		
        		for( final String xSKU : xUnavailable )
        		{
        			Asura.OutputToDebugger.info( "Unavailable SKU: " + xSKU );
        		}
        		
        		// fall through
        		
        	case SUCCESSFUL:
        		final Map<String, Item> xItemMap = xItemDataResponse.getItemData();
	                
	            for( final String xKey : xItemMap.keySet() )
	            {
	                final Item		        xItem 			= xItemMap.get( xKey );
	                // SKUs are expected to be the package name, a dot, then the product ID. For
	                // example, package com.example.game has 16 characters, so the offset is 17 and
	                // SKU com.example.game.gold yields gold. A SKU shorter than the offset makes
	                // substring throw.
	                final int      	        iOffset         = (Asura.getAppContext().getPackageName().length() + 1); // +1 for "."
	                final String	        xAsuraProductID = xItem.getSku().substring( iOffset );
	
	                Asura.OutputToDebugger.info( "Item Data Received for " + xAsuraProductID + ": " + xItem.getTitle() + ", " + xItem.getDescription() + ", " + xItem.getPrice() );
	
	                AsuraAmazonAPI.onProductDataReceived( xAsuraProductID, xItem.getPrice(), xItem.getTitle(), xItem.getDescription() ); 
	            }
	            
	            break;
        }
    }
    
    public void onPurchaseResponse( final PurchaseResponse xPurchaseResponse ) 
    {
    	Asura.OutputToDebugger.info( "onPurchaseResponse received for " + xPurchaseResponse.getRequestId() + ": " + xPurchaseResponse.getPurchaseRequestStatus() );

        // If the user ID associated with purchase differs from the one in AsuraAmazonAPI, we need to save the new user ID
        // and then restore purchases for the new user.
        final String xUserId = AsuraAmazonAPI.getCurrentUser();
        
        // equals is called on the response's user ID, so a null current user also counts as a
        // change of user.
        if( xPurchaseResponse.getUserId().equals(xUserId) == false )
        {
            // The user is switched and a restore is requested before the status switch runs, so
            // the restore request goes out before this purchase is reported.
            AsuraAmazonAPI.setCurrentUser( xPurchaseResponse.getUserId() );

            // Restore our purchases
            AsuraAmazonAPI.restorePurchases();
        }

        // FAILED and INVALID_SKU are only logged, and ALREADY_ENTITLED is reported as a success
        // for the product tied to this request ID. All three break out to the checkForNewPurchases
        // call at the end.
        switch( xPurchaseResponse.getPurchaseRequestStatus() )
        {
        	case FAILED:
        		Asura.OutputToDebugger.info( "Failed purchase for " + xPurchaseResponse.getRequestId() );
        		break;

            case ALREADY_ENTITLED:
            	Asura.OutputToDebugger.info( "Already Purchased: " + xPurchaseResponse.getRequestId() );
                
            	final String xProductIDAlready = AsuraAmazonAPI.getProductIDFromRequestID( xPurchaseResponse.getRequestId() );

                AsuraAmazonAPI.onPurchaseSuccessful( xProductIDAlready );
            	break;
            	
            case INVALID_SKU:
                Asura.OutputToDebugger.info( "Invalid SKU for request " + xPurchaseResponse.getRequestId() );
                    
                break;

            case SUCCESSFUL:
                final Receipt xReceipt = xPurchaseResponse.getReceipt();
                final String xProductIDSuccess = AsuraAmazonAPI.getProductIDFromRequestID( xPurchaseResponse.getRequestId() );
                
                // Consumable, entitled and subscription receipts all report success and then check
                // for new purchases, while other item types only check. Every branch returns, so
                // the trailing call at the end of the method does not run a second time.
                switch( xReceipt.getItemType() )
                {
                    case CONSUMABLE:
                    	Asura.OutputToDebugger.info( "Consumable Item Purchased: " + xReceipt.getSku() );

                    	AsuraAmazonAPI.onPurchaseSuccessful( xProductIDSuccess );
                    	AsuraAmazonAPI.checkForNewPurchases();
                        return;
                        
                    case ENTITLED:
                    	Asura.OutputToDebugger.info( "Entitled Item Purchased: " + xReceipt.getSku() );

                    	AsuraAmazonAPI.onPurchaseSuccessful( xProductIDSuccess );
                    	AsuraAmazonAPI.checkForNewPurchases();
                        return;
                        
                    case SUBSCRIPTION:
                        final SubscriptionPeriod xSubscriptionPeriod = xReceipt.getSubscriptionPeriod();
                            
                        Asura.OutputToDebugger.info( String.format("Subscribed to: %s (%s to %s)", xReceipt.getSku(), xSubscriptionPeriod.getStartDate().toLocaleString(), xSubscriptionPeriod.getEndDate().toLocaleString()) );

                        AsuraAmazonAPI.onPurchaseSuccessful( xProductIDSuccess );
                    	AsuraAmazonAPI.checkForNewPurchases();
                        
                        return;
                        
					default:
						AsuraAmazonAPI.checkForNewPurchases();
						return;
                }
        }
        
        // Reached only by statuses that break out of the outer switch, because every SUCCESSFUL
        // branch returns earlier.
        AsuraAmazonAPI.checkForNewPurchases();
    }
    
    /**
     * Responses for any user other than the current one are dropped completely, including their
     * revocations and their offset.
     */
    public void onPurchaseUpdatesResponse( final PurchaseUpdatesResponse xPurchaseUpdatesResponse ) 
    {
    	Asura.OutputToDebugger.info( "onPurchaseUpdatesResponse received for " + xPurchaseUpdatesResponse.getRequestId() + ": " + xPurchaseUpdatesResponse.getPurchaseUpdatesRequestStatus() );

        // If the user ID associated with purchase differs from the one in AsuraAmazonAPI, then we ignore this result
        if( xPurchaseUpdatesResponse.getUserId().equals(AsuraAmazonAPI.getCurrentUser()) )
        {
        	// Revoked Amazon App Store purchases
            final Set<String> xRevokedSkus = xPurchaseUpdatesResponse.getRevokedSkus();
            
            // Revocations are handled before the status is examined, so they are reported even
            // when the request status is not SUCCESSFUL.
            for( final String xSKU : xRevokedSkus )
            {
            	Asura.OutputToDebugger.info( "Revoked Sku:" + xSKU );
            	
            	AsuraAmazonAPI.onPurchaseRevoked( AsuraAmazonAPI.getProductIDFromAmazonSKU(xSKU) );
            }

            switch( xPurchaseUpdatesResponse.getPurchaseUpdatesRequestStatus() )
            {
            	case SUCCESSFUL:
                    final Collection<Receipt> xReceipts = xPurchaseUpdatesResponse.getReceipts();
                    // The array is sized for every receipt, but only ENTITLED receipts fill it, so
                    // iRestoredPurchaseCount marks the part in use. For example, 5 receipts of
                    // which 3 are entitled give a 3-element copy at the end.
                    final int[] aiRestoredPurchaseIDs = new int[xReceipts.size()];
                    int iRestoredPurchaseCount = 0;
                    
                    for( final Receipt xReceipt : xReceipts )
                    {
                        final String xSKU = xReceipt.getSku();
                        
                        switch( xReceipt.getItemType() )
                        {
                            case ENTITLED:
                            	Asura.OutputToDebugger.info( "Already Entitled item: " + xSKU );
                            	
                            	// The product ID is lower-cased before hashing, so SKUs that
                            	// differ only in case produce the same hash ID.
                            	final int iHashID = AsuraLib.getHashID( AsuraAmazonAPI.getProductIDFromAmazonSKU(xSKU).toLowerCase() );
            				
            					aiRestoredPurchaseIDs[iRestoredPurchaseCount++] = iHashID;
            					
            					break;
            					
                            // Subscriptions are only logged and are not added to the restored IDs;
                            // other item types, such as consumables, are skipped.
                            case SUBSCRIPTION:
                                final SubscriptionPeriod xSubscriptionPeriod = xReceipt.getSubscriptionPeriod();
                                
                                Asura.OutputToDebugger.info( String.format("Subscription found: %s (%s to %s)", xSKU, xSubscriptionPeriod.getStartDate().toLocaleString(), xSubscriptionPeriod.getEndDate().toLocaleString()) );
                                break;
                        }
                    }

                    // Save the new offset for future purchase updates requests.
                    final Offset xNewOffset = xPurchaseUpdatesResponse.getOffset();
                    
                    // The offset is stored under the current user ID with the name offset.
                    AsuraSharedPreferences.setStringValue( AsuraAmazonAPI.getCurrentUser(), "offset", xNewOffset.toString() );

                    // If more updates remain, request them from the new offset
                    final boolean bHasMore = xPurchaseUpdatesResponse.isMore();

    				// Each page's entitled IDs are passed on as soon as that page arrives, so
    				// onPurchasesRestored can run several times before
    				// onFinishedRestoringPurchases.
    				AsuraAmazonAPI.onPurchasesRestored( Arrays.copyOf( aiRestoredPurchaseIDs, iRestoredPurchaseCount ) );
                    
                    // Pages are chained: a response that has more data starts the next request
                    // from its own offset, and only the last page ends the restore.
                    if( bHasMore == true )
                    {
                    	Asura.OutputToDebugger.info( "Initiating Another Purchase Update from offset: " + xNewOffset.toString() );
                        PurchasingManager.initiatePurchaseUpdatesRequest( xNewOffset );
                    }
                    else
                    {
    					AsuraAmazonAPI.onFinishedRestoringPurchases();
                    }
                    break;
            }
        }
    }
}
