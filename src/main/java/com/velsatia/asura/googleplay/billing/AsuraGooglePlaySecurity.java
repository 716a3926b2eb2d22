package com.velsatia.asura.googleplay.billing;

import android.text.TextUtils;

import com.velsatia.asura.Asura;
import com.velsatia.asura.googleplay.AsuraGooglePlayAPI;
import com.velsatia.asura.googleplay.AsuraGooglePlayConsts;
import com.velsatia.asura.googleplay.util.AsuraGooglePlayUtilBase64;
import com.velsatia.asura.googleplay.util.AsuraGooglePlayUtilBase64DecoderException;

import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.SignatureException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.HashSet;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AsuraGooglePlaySecurity {

	private static final String s_szKEY_FACTORY_ALGORITHM = "RSA";
	private static final String s_szSIGNATURE_ALGORITHM = "SHA1withRSA";

	private static HashSet<Long> s_xSet_KnownNonces = new HashSet<Long>();
	private static final SecureRandom s_xRANDOM = new SecureRandom();


	/** Generates a nonce (a random number used once). */
	public static long generateNonce() {
		long ilNonce = s_xRANDOM.nextLong();
		s_xSet_KnownNonces.add(ilNonce);
		return ilNonce;
	}

	public static void removeNonce(long ilNonce) {
		s_xSet_KnownNonces.remove(ilNonce);
	}

	public static boolean isNonceKnown(long ilNonce) {
		return s_xSet_KnownNonces.contains(ilNonce);
	}

	/** A class to hold the verified purchase information. */
	public static class VerifiedPurchase {
		public VerifiedPurchase(AsuraGooglePlayConsts.PurchaseState ePurchaseState, String szNotificationID, String szProductID) {
			m_ePurchaseState = ePurchaseState;
			m_szNotificationID = szNotificationID;
			m_szProductID = szProductID;
		}
		public AsuraGooglePlayConsts.PurchaseState m_ePurchaseState;
		public String m_szNotificationID;
		public String m_szProductID;
	}

	/**
	 * Verifies that the data was signed with the given signature, and returns the verified
	 * purchase. The data is in JSON format and contains a nonce (number used once) that we generated
	 * and that was signed (as part of the whole data string) with a private key. The data also
	 * contains the {@link AsuraGooglePlayConsts.PurchaseState} and product ID of the purchase. There
	 * can be an array of purchase transactions in the data.
	 * @param szSignedData the signed JSON string (signed, not encrypted)
	 * @param szSignature the signature for the data, signed with the private key
	 * @return a list of purchase information
	 */
	public static ArrayList<VerifiedPurchase> verifyPurchase(String szSignedData, String szSignature) {
		if (szSignedData == null) {
			Asura.OutputToDebugger.error("Security - data is null");
			return null;
		}
		boolean bIsVerified = false;
		if (!TextUtils.isEmpty(szSignature)) {
			String szBase64EncodedPublicKey = AsuraGooglePlayAPI.getPublicKey();
			PublicKey xPublicKey = generatePublicKey(szBase64EncodedPublicKey);
			bIsVerified = verify(xPublicKey, szSignedData, szSignature);
			if (!bIsVerified) {
				Asura.OutputToDebugger.warn("Security - Signature does not match data.");
				return null;
			}
		}

		Asura.OutputToDebugger.info("Security - Security check success!");
		JSONObject jObject;
		long ilNonce;
		JSONArray jTransactionsArray= null;
		int iNumTransactions = 0;
		try {
			jObject = new JSONObject(szSignedData);

			ilNonce = jObject.optLong("nonce");
			jTransactionsArray = jObject.optJSONArray("orders");
			if (jTransactionsArray != null) {
				iNumTransactions = jTransactionsArray.length();
			}
		} catch (JSONException e) {
			return null;
		}

		// Check for the known nonce
		if (isNonceKnown(ilNonce)) {
			ArrayList<VerifiedPurchase> xPurchaseList = new ArrayList<VerifiedPurchase>();
			for (int i = 0; i < iNumTransactions; i++) {
				try {
					JSONObject jElement = jTransactionsArray.getJSONObject(i);
					int iResponse = jElement.getInt("purchaseState");
					AsuraGooglePlayConsts.PurchaseState ePurchaseState = AsuraGooglePlayConsts.PurchaseState.valueOf(iResponse);
					String szProductID = jElement.getString("productId");
					String szNotifyID = null;
					if (jElement.has("notificationId")) {
						szNotifyID = jElement.getString("notificationId");
					}
					// Purchased items are only accepted when the signature was verified
					if (ePurchaseState == AsuraGooglePlayConsts.PurchaseState.PURCHASED) {
						if (bIsVerified) {
							xPurchaseList.add(new VerifiedPurchase(ePurchaseState, szNotifyID, szProductID));
						}
					} else {
						xPurchaseList.add(new VerifiedPurchase(ePurchaseState, szNotifyID, szProductID));
					}
				} catch (JSONException e) {
					Asura.OutputToDebugger.error("Security - JSON exception", e);
					return null;
				}
			}
			removeNonce(ilNonce);
			return xPurchaseList;
		} else {
			Asura.OutputToDebugger.warn("Security - Nonce not found: " + ilNonce);
			return null;
		}

	}

	/**
	 * Generates a PublicKey instance from a string containing the Base64-encoded public key.
	 * 
	 * @param szEncodedPublicKey Base64-encoded public key
	 * @throws IllegalArgumentException if szEncodedPublicKey is invalid
	 */
	public static PublicKey generatePublicKey(String szEncodedPublicKey) {
		try {
			byte[] axDecodedKey = AsuraGooglePlayUtilBase64.decode(szEncodedPublicKey);
			KeyFactory keyFactory = KeyFactory.getInstance(s_szKEY_FACTORY_ALGORITHM);
			return keyFactory.generatePublic(new X509EncodedKeySpec(axDecodedKey));
		} catch (NoSuchAlgorithmException e) {
			throw new RuntimeException(e);
		} catch (InvalidKeySpecException e) {
			Asura.OutputToDebugger.error("Security - Invalid key specification.");
			throw new IllegalArgumentException(e);
		} catch (AsuraGooglePlayUtilBase64DecoderException e) {
			Asura.OutputToDebugger.error("Security - Base64 decoding failed.");
			throw new IllegalArgumentException(e);
		}
	}

	/**
	 * Verifies that the signature from the server matches the computed signature on the data.
	 * Returns true if the data is correctly signed.
	 *
	 * @param xPublicKey public key to verify against
	 * @param szSignedData signed data from server
	 * @param szSignature server signature
	 * @return true if the data and signature match
	 */
	public static boolean verify(PublicKey xPublicKey, String szSignedData, String szSignature) {
		boolean bResult = false;
		Signature xSig;
		try {
			xSig = Signature.getInstance(s_szSIGNATURE_ALGORITHM);
			xSig.initVerify(xPublicKey);
			xSig.update(szSignedData.getBytes());

			if (xSig.verify(AsuraGooglePlayUtilBase64.decode(szSignature))) {
				bResult = true;
			} else {
				Asura.OutputToDebugger.error("Security - Signature verification failed.");
			}
		} catch (NoSuchAlgorithmException e) {
			Asura.OutputToDebugger.error("Security - No Such Algorithm.", e);
		} catch (InvalidKeyException e) {
			Asura.OutputToDebugger.error("Security - Invalid key specification.", e);
		} catch (SignatureException e) {
			Asura.OutputToDebugger.error("Security - Signature exception.", e);
		} catch (AsuraGooglePlayUtilBase64DecoderException e) {
			Asura.OutputToDebugger.error("Security - Base64 decoding failed.", e);
		}
		return bResult;
	}

}
