/*
 * Checked exception signalling that a Base64 decode failed, with an optional message describing
 * why.
 */
package com.velsatia.asura.googleplay.util;

/**
 * Exception thrown when Base64 decoding fails.
 */
public class AsuraGooglePlayUtilBase64DecoderException extends Exception
{
  private static final long serialVersionUID = 1L;

  public AsuraGooglePlayUtilBase64DecoderException()
  {
  }

  public AsuraGooglePlayUtilBase64DecoderException( String theMessage )
  {
    super( theMessage );
  }
}
