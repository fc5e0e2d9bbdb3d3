/*
 * Hashes a byte array with MD5 and returns the digest as lowercase hex, two digits per byte, so 32
 * characters in all.
 */
package com.calderen.util;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class HashGenerator
{
  private static final String ALGORITHM = "MD5";

  /**
   * The bytes' MD5 digest as lowercase hex.
   */
  public static String generate(byte[] byteArray)
  {
    try
    {
      StringBuilder stringBuilder = new StringBuilder( );

      // The %02x format keeps a leading zero, so the byte 0x0a becomes "0a", not "a".
      for (byte b : MessageDigest.getInstance(ALGORITHM).digest(byteArray))
        stringBuilder.append(String.format("%02x", b));

      return stringBuilder.toString( );
    }
    catch (NoSuchAlgorithmException e)
    {
      throw new IllegalStateException(e);
    }
  }
}
