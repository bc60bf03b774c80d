/*
 * Drives FndByteArrayTokenReader over byte arrays built from mixed parts, calling getDelimiter,
 * getToken, getBinaryToken and getLPStringToken in the order the bytes were laid out. Delimiters
 * are single bytes from 14 to 28, and a text token must be closed by one. Text tokens are UTF-8,
 * and binary tokens come either as Base64 text or as '!' plus a four-byte length and raw bytes.
 * Length-prefixed strings carry a one-, two- or four-byte length. Every failure must be a
 * ParseException of type PARSE_ERROR with an exact message, checked by assertFails.
 */
package ifs.fnd.record.serialization;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import ifs.fnd.base.IfsException;
import ifs.fnd.base.ParseException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.junit.Test;

/**
 * Reading delimiters and tokens from bytes.
 */
public class FndByteArrayTokenReaderTest
{
   /** Strings as UTF-8, Integers as single bytes, byte arrays as they are. */
   private static byte[] bytes(Object... parts)
   {
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      for (Object p : parts)
      {
         if (p instanceof String)
            p = ((String) p).getBytes(StandardCharsets.UTF_8);
         if (p instanceof byte[])
            out.write((byte[]) p, 0, ((byte[]) p).length);
         else
            out.write((Integer) p);
      }
      return out.toByteArray();
   }

   private static String text(int len)
   {
      char[] c = new char[len];
      Arrays.fill(c, 'x');
      return new String(c);
   }

   @Test
   public void readsTokensOfEveryKind() throws ParseException
   {
      byte[] bin = {1, 2, (byte) 0xFF};
      // The layout is text, delimiter 16, accented text, 17, then '!' with length 0,0,0,3 and the
      // three raw bytes, 18, then Base64 text that must yield the same three bytes, 19, then
      // length 6 and the string, 28.
      FndByteArrayTokenReader r = new FndByteArrayTokenReader(bytes("ABC", 16, "\u00e9l\u00e8ve", 17,
            "!", 0, 0, 0, 3, bin, 18, "AQL/", 19, 6, "h\u00e9llo", 28));
      assertEquals("ABC", r.getToken());
      assertEquals(16, r.getDelimiter());
      assertEquals("\u00e9l\u00e8ve", r.getToken());
      assertEquals(17, r.getDelimiter());
      assertArrayEquals(bin, r.getBinaryToken());
      assertEquals(18, r.getDelimiter());
      assertArrayEquals(bin, r.getBinaryToken());
      assertEquals(19, r.getDelimiter());
      // The prefix 6 counts UTF-8 bytes, not characters: h, l, l and o take one byte each and the
      // accented e takes two.
      assertEquals("h\u00e9llo", r.getLPStringToken());
      assertEquals(28, r.getDelimiter());
      // The last delimiter used up the input, so another delimiter read hits end-of-stream.
      assertFails(r, 'D', "Expecting delimiter but found end-of-stream");
   }

   @Test
   public void delimitersAreCodes14To28() throws ParseException
   {
      FndByteArrayTokenReader r = new FndByteArrayTokenReader(bytes(14, 28, 15));
      assertEquals(14, r.getDelimiter());
      // A token read directly before a delimiter returns the empty string and leaves the delimiter
      // for the next call; byte 15 stays unread.
      assertEquals("", r.getToken());
      assertEquals(28, r.getDelimiter());
      // The message gives the rejected byte in decimal; 13 and 29 lie just outside the accepted
      // range.
      assertFails(new FndByteArrayTokenReader(bytes(13)), 'D', "Expecting delimiter but found character code 13");
      assertFails(new FndByteArrayTokenReader(bytes(29)), 'D', "Expecting delimiter but found character code 29");
   }

   @Test
   public void lengthPrefixesOfEveryWidth() throws ParseException
   {
      String s127 = text(127);
      String s200 = text(200);
      String s16384 = text(0x4000);
      byte[] big = new byte[0x10102];
      // A nonzero final byte lets the comparison tell the full token from one that lacks its end.
      big[0x10101] = 9;
      // 0x7F is a one-byte length of 127, and 0x80 starts a two-byte length, here 200. 0xC0 starts
      // a four-byte length whose other bytes 00 40 00 make 0x4000 = 16384. After '!', the bytes 00
      // 01 01 02 give 0x10102 = 65794 raw bytes.
      FndByteArrayTokenReader r = new FndByteArrayTokenReader(bytes(0x7F, s127, 14, 0x80, 200, s200, 14,
            0xC0, 0, 0x40, 0, s16384, 14, "!", 0, 1, 1, 2, big, 14));
      assertEquals(s127, r.getLPStringToken());
      assertEquals(14, r.getDelimiter());
      assertEquals(s200, r.getLPStringToken());
      assertEquals(14, r.getDelimiter());
      assertEquals(s16384, r.getLPStringToken());
      assertEquals(14, r.getDelimiter());
      assertArrayEquals(big, r.getBinaryToken());
      assertEquals(14, r.getDelimiter());
   }

   @Test
   public void truncatedOrMalformedInput()
   {
      // 'A' is code 65, so the delimiter read reports 65.
      assertFails(new FndByteArrayTokenReader(bytes("A")), 'D', "Expecting delimiter but found character code 65");
      // Text must be closed by a delimiter, so reaching the end first is an error.
      assertFails(new FndByteArrayTokenReader(bytes("AB")), 'T', "Expecting token but found end-of-stream");
      assertFails(new FndByteArrayTokenReader(bytes()), 'B', "Expecting binary token but found end-of-stream");
      // Base64 text is read as a token first, so a missing delimiter gives the token message.
      assertFails(new FndByteArrayTokenReader(bytes("AQID")), 'B', "Expecting token but found end-of-stream");
      // Only three of the four length bytes after '!' are present.
      assertFails(new FndByteArrayTokenReader(bytes("!", 0, 0, 0)), 'B',
            "Expecting length prefixed token length but found end-of-stream");
      // The length says 3, but only two data bytes follow.
      assertFails(new FndByteArrayTokenReader(bytes("!", 0, 0, 0, 3, 1, 2)), 'B',
            "Expecting length prefixed token data but found end-of-stream");
      // Empty input to getLPStringToken reports the same binary-token message as getBinaryToken.
      assertFails(new FndByteArrayTokenReader(bytes()), 'L', "Expecting binary token but found end-of-stream");
      assertFails(new FndByteArrayTokenReader(bytes(3, "ab")), 'L',
            "Expecting length prefixed token data but found end-of-stream");
      // An error from the Base64 decoder keeps its IOException as the cause and gets a fixed
      // prefix in the message.
      ParseException e = assertFails(new FndByteArrayTokenReader(bytes("AQ=D", 14)), 'B',
            "Error while decoding BASE64 data: Base64 pad character '=' followed by non pad character");
      assertTrue(e.getCause() instanceof IOException);
      // Three characters form an incomplete final group.
      assertFails(new FndByteArrayTokenReader(bytes("AQI", 14)), 'B',
            "Error while decoding BASE64 data: Unexpected end of Base64 stream");
   }

   /** Calls getDelimiter (D), getToken (T), getBinaryToken (B) or getLPStringToken (L). */
   private static ParseException assertFails(FndByteArrayTokenReader r, char call, String message)
   {
      // Returns the caught exception so callers can check its cause, and fail's AssertionError
      // passes through the catch.
      try
      {
         if (call == 'D')
            r.getDelimiter();
         else if (call == 'T')
            r.getToken();
         else if (call == 'B')
            r.getBinaryToken();
         else
            r.getLPStringToken();
         fail("no ParseException: " + message);
         // This line is never reached after fail, but the compiler needs a return on this path.
         return null;
      }
      catch (ParseException e)
      {
         assertEquals(message, e.getMessage());
         assertEquals(IfsException.PARSE_ERROR, e.getType());
         return e;
      }
   }
}
