package com.velsatia.asura.googleplay.util;

import android.util.Base64;

/**
 * Base64 decoding of the keys and signatures that Google Play hands the app.
 */
public class AsuraGooglePlayUtilBase64
{
  /**
   * Decodes Base64 text, e.g. "QXN1cmE=" gives the bytes of "Asura".
   *
   * @throws AsuraGooglePlayUtilBase64DecoderException when the text is not valid Base64
   */
  public static byte[] decode( String szSource ) throws AsuraGooglePlayUtilBase64DecoderException
  {
    try
    {
      return Base64.decode( szSource, Base64.DEFAULT );
    }
    catch ( IllegalArgumentException e )
    {
      throw new AsuraGooglePlayUtilBase64DecoderException( e.getMessage() );
    }
  }
}
