/*
 * Checks FndByteBufferOutputStream, which keeps written bytes in chunks. Writes must come back in
 * order through size, writeTo and getBytes, and new chunks must get the sizes described in
 * newChunkSizes, as seen through unusedSize. Bad write arguments must fail before anything is
 * stored. The seq helper builds runs of consecutive byte values, so any reordering or gap shows up
 * in the array comparisons.
 */
package ifs.fnd.record.serialization;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import org.junit.Test;

/**
 * The chunked output buffer.
 */
public class FndByteBufferOutputStreamTest
{
   private static byte[] seq(int from, int len)
   {
      byte[] b = new byte[len];
      for (int i = 0; i < len; i++)
         b[i] = (byte) (from + i);
      return b;
   }

   private static byte[] written(FndByteBufferOutputStream buf) throws IOException
   {
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      buf.writeTo(out);
      return out.toByteArray();
   }

   @Test
   public void chunkedWritesMergeInOrder() throws IOException
   {
      FndByteBufferOutputStream buf = new FndByteBufferOutputStream(16);
      buf.write(seq(0, 10));
      // Copies elements 10 to 19 of the array, which continues the run written before.
      buf.write(seq(0, 30), 10, 10);
      buf.write(20);
      assertEquals(21, buf.size());
      assertArrayEquals(seq(0, 21), written(buf));
      // getBytes returns the same content as writeTo, and writing may go on afterwards, as the
      // next writes show.
      assertArrayEquals(seq(0, 21), buf.getBytes());
      assertEquals(3, buf.unusedSize());
      buf.write(21);
      buf.write(seq(22, 3), 0, 3);
      assertEquals(25, buf.size());
      assertArrayEquals(seq(0, 25), written(buf));
      assertArrayEquals(seq(0, 25), buf.getBytes());
   }

   @Test
   public void newChunkSizes() throws IOException
   {
      // below 16 the first chunk still holds 16 bytes
      FndByteBufferOutputStream buf = new FndByteBufferOutputStream(5);
      buf.write(seq(0, 3));
      buf.getBytes();
      // 16 - 3 = 13 bytes remain in the first chunk.
      assertEquals(13, buf.unusedSize());
      // the rest (7) sets the chunk size, rounded up to a multiple of four
      buf = new FndByteBufferOutputStream(16);
      buf.write(seq(0, 10));
      // 6 of the 13 bytes fit in the first chunk, the other 7 get a chunk of 8, and 1 byte is
      // left.
      buf.write(seq(0, 13));
      buf.getBytes();
      assertEquals(1, buf.unusedSize());
      // a large rest gets a chunk of exactly its size, a later byte 20% of the total
      buf = new FndByteBufferOutputStream(16);
      // 16 bytes fill the first chunk, and the other 84 get a chunk of exactly 84.
      buf.write(seq(0, 100));
      buf.getBytes();
      assertEquals(0, buf.unusedSize());
      buf = new FndByteBufferOutputStream(16);
      buf.write(seq(0, 100));
      // The single byte starts a chunk of 20 (20% of 100), leaving 19 unused.
      buf.write(7);
      buf.getBytes();
      assertEquals(19, buf.unusedSize());
   }

   @Test
   public void writeChecksItsArguments()
   {
      FndByteBufferOutputStream buf = new FndByteBufferOutputStream();
      // Each pair is an offset and a length into a four-byte array: a negative offset, an offset
      // past the end, a negative length, a range ending past the end, and a length whose sum with
      // the offset exceeds the int range.
      int[][] bad = { {-1, 1}, {5, 0}, {0, -1}, {2, 3}, {1, Integer.MAX_VALUE} };
      for (int[] b : bad)
      {
         try
         {
            buf.write(new byte[4], b[0], b[1]);
            fail("no exception for " + b[0] + "," + b[1]);
         }
         catch (IndexOutOfBoundsException e)
         {
            // A refused write stores nothing.
            assertEquals(0, buf.size());
         }
      }
      try
      {
         // A null array is refused even with zero length.
         buf.write(null, 0, 0);
         fail("no exception for null");
      }
      catch (NullPointerException e)
      {
         assertEquals(0, buf.size());
      }
      // An offset equal to the array length is accepted with zero length and writes nothing.
      buf.write(new byte[4], 4, 0);
      assertEquals(0, buf.size());
   }

   @Test
   public void mainRuns() throws Exception
   {
      // Checks only that main runs with three numeric arguments without throwing; its output is
      // not examined.
      FndByteBufferOutputStream.main(new String[] {"16", "10", "50"});
   }
}
