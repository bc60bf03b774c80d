package ifs.fnd.record.serialization;

import ifs.fnd.base.IfsException;
import ifs.fnd.log.LogMgr;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;

/**
 * Small helpers shared by the framework. toBText is a stand-in that decodes nothing (see README).
 */
public final class FndUtil
{
   private static final char[] HEX = "0123456789ABCDEF".toCharArray();

   private FndUtil()
   {
   }

   /**
    * Logs the exception with a stamp and the position code, and returns the stamp.
    */
   public static long dump(int pos, Exception e)
   {
      long stamp = System.currentTimeMillis();
      LogMgr.getFrameworkLogger().error(e, "Dump &1 at position &2", stamp, pos);
      return stamp;
   }

   /**
    * Returns a short code for the kind of throwable: the hash of its class name in hex.
    */
   public static String getErrorCode(Throwable t)
   {
      return Integer.toHexString(t.getClass().getName().hashCode()).toUpperCase();
   }

   /**
    * Returns the stack with a first frame that records the position code.
    */
   public static StackTraceElement[] copyStack(StackTraceElement[] stack, int pos)
   {
      StackTraceElement[] copy = new StackTraceElement[stack.length + 1];
      copy[0] = new StackTraceElement(IfsException.class.getName(), "error", "position", pos);
      System.arraycopy(stack, 0, copy, 1, stack.length);
      return copy;
   }

   /**
    * Decodes Base64 text.
    * @throws IOException on bad characters, misplaced padding or a cut group
    */
   public static byte[] fromBase64Text(String text) throws IOException
   {
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      new Base64().decode(new ByteArrayInputStream(text.getBytes(StandardCharsets.ISO_8859_1)), out);
      return out.toByteArray();
   }

   /**
    * Encodes bytes as Base64 text without line breaks.
    */
   public static String toBase64Text(byte[] data)
   {
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      try
      {
         new Base64().encode(new ByteArrayInputStream(data), out, false);
      }
      catch (IOException e)
      {
         // Streams over byte arrays do not fail.
         throw new UncheckedIOException(e);
      }
      return new String(out.toByteArray(), StandardCharsets.ISO_8859_1);
   }

   /**
    * Returns the bytes as upper-case hex digits, two a byte.
    */
   public static String toHexText(byte[] data)
   {
      StringBuilder buf = new StringBuilder(data.length * 2);
      for (byte b : data)
         buf.append(HEX[(b >> 4) & 0xF]).append(HEX[b & 0xF]);
      return buf.toString();
   }

   /**
    * Stand-in: the byte pools behind FndContext.checkProperties are never decoded, so this gives
    * null for every pool, no property is ever found under it, and checkProperties always refuses.
    */
   public static String toBText(byte[] pool)
   {
      return null;
   }
}
