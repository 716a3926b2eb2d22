package com.velsatia.asura.googleplay;

import android.util.Base64;

import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;

/**
 * The test's own store key: its public half goes to the engine stand-in, whose getPublicKey the
 * app's signature checks use, and its private half signs the purchases that a test pays for.
 */
public class StoreKey
{
    private static KeyPair s_xKeys;

    public static KeyPair install() throws GeneralSecurityException
    {
        if (s_xKeys == null)
        {
            s_xKeys = KeyPairGenerator.getInstance("RSA").generateKeyPair();
        }
        System.setProperty("asura.googleplay.publicKey", Base64.encodeToString(s_xKeys.getPublic().getEncoded(), Base64.NO_WRAP));
        return s_xKeys;
    }

    public static void remove()
    {
        System.clearProperty("asura.googleplay.publicKey");
    }

    public static String sign(KeyPair xKeys, String szData)
    {
        try
        {
            Signature xSigner = Signature.getInstance("SHA1withRSA");
            xSigner.initSign(xKeys.getPrivate());
            xSigner.update(szData.getBytes());
            return Base64.encodeToString(xSigner.sign(), Base64.NO_WRAP);
        }
        catch (GeneralSecurityException e)
        {
            throw new IllegalStateException(e);
        }
    }
}
