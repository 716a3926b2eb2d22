package com.velsatia.asura;

import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

/**	
 * Asura IAP Methods
 * 
 * <p>This class is used to communicate information about in app purchases
 * 
 * example:
 * 
 * AsuraIAPSystem.addNewPurchase(xPackageName);
 */

 
public class AsuraIAPSystem
{
	/** shared preference keys to read from **/
	static final String xPURCHASED_KEY = "PCHD";
	/**
	 * Both keys hold lists of hash IDs stored in the default preferences file.
	 */
	static final String xREVOKED_KEY   = "RVKD";
	
	public interface ProductHandler {
		boolean handle(int iHashID);
	}


	/**
	 * Every stored entry ends with this separator, e.g. "123,456,". String.split drops the
	 * trailing empty piece, giving ["123", "456"].
	 */
	static final String xSEPARATOR = ",";
	
	/* ============================================================================================================================================= */
	/* ============================================================================================================================================= */
	/* ============================================================================================================================================= */
	/* ============================================================================================================================================= */
	/* ============================================================================================================================================= */
	/* ============================================================================================================================================= */

	/** 
	 * Purchases and revokes lists are a concatenation of hash IDs seperated by commas 
	 * i.e. "123,456,789,1234,"
	 * we can then load in the values and check each one
	 * we remove any items we've processed from this list and resave if needed
	 * */
	
	
	public static synchronized void addNewPurchase (String pxPackageName) {
		// Stores the hash, not the package name. There is no duplicate check, so adding the same
		// package twice stores it twice.
		int xManifestEntry = AsuraLib.getHashID (pxPackageName);
		storeUsingKey(xPURCHASED_KEY, xManifestEntry);
	}

	public static synchronized void addRevokedPurchase (String pxPackageName) {
		
		int xManifestEntry = AsuraLib.getHashID(pxPackageName);
		storeUsingKey(xREVOKED_KEY, xManifestEntry);
	}

	/**
	 * Purchases are handled before revocations.
	 */
	public static synchronized void checkForNewPurchases () {
		// retrieve stored lists and tell engine what they are
		checkKeyForNewItems(xPURCHASED_KEY, new ProductHandler() {
			public boolean handle(int iHashID) { return processItemPurchased(iHashID); }
		});

		checkKeyForNewItems(xREVOKED_KEY, new ProductHandler() {
			public boolean handle(int iHashID) { return processItemRevoked(iHashID); }
		});
	}

	private static synchronized void checkKeyForNewItems(String pxKey, ProductHandler pxHandler) {
		String xCurrentPurchaseListString = getPurchasesForKey(pxKey);

		// we have items
		if (!xCurrentPurchaseListString.isEmpty()) {
			
			// A LinkedList copy, because Arrays.asList cannot remove items through its iterator.
			List<String> xRemainingItems = new LinkedList<String> (Arrays.asList(xCurrentPurchaseListString.split(xSEPARATOR)));

			for (Iterator<String> xIterator = xRemainingItems.iterator(); xIterator.hasNext();) {
				// A non-numeric entry throws NumberFormatException and stops processing.
				int iHashID = (new Integer (xIterator.next())).intValue();
				
				// Only items the handler accepts are removed; the rest stay stored for the next
				// check. The list is rewritten after each removal, so progress is saved even if a
				// later item throws.
				if (pxHandler.handle(iHashID)) {
					// we've successfully processed this purchase so let's remove it!
					xIterator.remove();

					// now rewrite the stored list
					writeUpdatedList(xRemainingItems, pxKey);
				}
			}
		}
	}

	private static String getPurchasesForKey(String pxKey) {
		String xCurrentPurchaseListString = AsuraSharedPreferences.getStringValue(pxKey, "");
		return xCurrentPurchaseListString;
	}

	private static void storePurchasesForKey(String pxKey, String pxPurchaseListString) {		
		AsuraSharedPreferences.setStringValue (pxKey, pxPurchaseListString);	
	}
	

	/**
	 * Read-modify-write with no locking of its own; callers are static synchronized methods of
	 * this class.
	 */
	private static void storeUsingKey (String pxKey, int piNewEntry) {
		
		String xCurrentPurchaseListString = getPurchasesForKey(pxKey);

		xCurrentPurchaseListString += piNewEntry;
		xCurrentPurchaseListString += xSEPARATOR;
		
		storePurchasesForKey(pxKey, xCurrentPurchaseListString);
	}


	private static void writeUpdatedList(List<String> pxRemainingItems, String pxKey) {
		// create string from contents
		String xRawPurchases = "";
		for (String xPurchase : pxRemainingItems) {
			xRawPurchases += xPurchase;
			xRawPurchases += xSEPARATOR;
		}

		storePurchasesForKey (pxKey, xRawPurchases);
	}


	/* ============================================================================================================================================= */
	/* ============================================================================================================================================= */
	
	public static native boolean isPurchaseConsumable(String xPackageName);

	/* use to set the process for a newly confirmed purchase */
	public static native boolean processItemPurchased(int iHashID);

	/* use to set the process for a revoked item and remove any entitlement etc */
	public static native boolean processItemRevoked(int iHashID);

}
