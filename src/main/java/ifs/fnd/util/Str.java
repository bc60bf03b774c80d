package ifs.fnd.util;

import java.nio.charset.StandardCharsets;

/**
 * String helpers.
 */
public final class Str
{
   private Str()
   {
   }

   /**
    * Decodes UTF-8 bytes to a String.
    */
   public static String bytesToString(byte[] data)
   {
      return new String(data, StandardCharsets.UTF_8);
   }
}
