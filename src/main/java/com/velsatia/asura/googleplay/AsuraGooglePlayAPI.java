/*
 * Exposes a salt and public key whose values come from native code.
 */
package com.velsatia.asura.googleplay;

public class AsuraGooglePlayAPI
{
    public static native byte[] getSALT();
    public static native String getPublicKey();
}
