package ifs.fnd.buffer;

/**
 * Helpers for the length prefixes of buffers. A prefix is 1, 2 or 4 bytes wide, big-endian, and
 * its width follows from the value: below 0x80 one byte (0xxxxxxx), below 0x4000 two bytes
 * (10xxxxxx xxxxxxxx), else four bytes (11xxxxxx and three more).
 */
public final class BufferUtil
{
   private BufferUtil()
   {
   }

   /**
    * Reads the length prefix that starts at pos.
    */
   public static int readLengthPrefix(byte[] buf, int pos)
   {
      int first = buf[pos] & 0xFF;
      if (first < 0x80)
         return first;
      if (first < 0xC0)
         return ((first & 0x3F) << 8) | (buf[pos + 1] & 0xFF);
      return ((first & 0x3F) << 24) | ((buf[pos + 1] & 0xFF) << 16) | ((buf[pos + 2] & 0xFF) << 8) | (buf[pos + 3] & 0xFF);
   }

   /**
    * Returns the width in bytes of the prefix that holds the value.
    */
   public static int getPrefixSize(int value)
   {
      return value < 0x80 ? 1 : value < 0x4000 ? 2 : 4;
   }
}
