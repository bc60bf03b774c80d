package ifs.fnd.record.serialization;

import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;

/**
 * This output stream keeps data in linked chunks, so growing never copies what is already written.
 */
public class FndByteBufferOutputStream extends OutputStream
{

  /**
   * New chunks are sized at 20% of the total data, so the number of chunks grows slowly.
   */
  static private float unusedMemoryFactor = 0.2f;

  /**
   * The initial default size will be 128 bytes.
   */
  public FndByteBufferOutputStream()
  {
    this(128);
  }

  /**
   * Allocates a buffer of the specified size (at least 16 bytes). The size may grow as data is
   * written. Chunks added later have a size that is a multiple of four.
   */

  public FndByteBufferOutputStream(int initialSize)
  {
    if (initialSize < 16)
      initialSize = 16;
    firstChunk = new Chunk(initialSize, null);
  }

  /** Appends the specified byte to the object data. */

  public void write(int b)
  {
    // A new chunk is linked only when the current one is full.
    if (firstSize >= firstChunk.data.length)
    {
      int chunkSize = nextChunkSize(1);
      firstChunk = new Chunk(chunkSize, firstChunk);
      firstSize = 0;
    }
    firstChunk.data[firstSize++] = (byte) b;
    totalSize += 1;
  }

  /** Appends the specified data array to the object data. */

  public void write(byte[] b, int off, int len)
  {
    if (b == null)
      throw new NullPointerException();
    if (off < 0 || off > b.length || len < 0 || off + len > b.length || off + len < 0)
      throw new IndexOutOfBoundsException();
    if (len == 0)
      return;

    if (firstSize + len <= firstChunk.data.length)
    {
      System.arraycopy(b, off, firstChunk.data, firstSize, len);
      firstSize += len;
      totalSize += len;
    } else
    {
      // The current chunk is filled first. The rest goes into one new chunk sized to hold at least
      // all of it.
      int count = firstChunk.data.length - firstSize;
      System.arraycopy(b, off, firstChunk.data, firstSize, count);

      off += count;
      count = len - count;
      int chunkSize = nextChunkSize(count);
      firstChunk = new Chunk(chunkSize, firstChunk);

      System.arraycopy(b, off, firstChunk.data, 0, count);
      firstSize = count;
      totalSize += len;
    }
  }

  /**
   * Returns the current size of this buffer. The size is the number of bytes actually stored.
   */
  public int size()
  {
    return totalSize;
  }

  /**
   * Returns the unused capacity of the last chunk, as computed by the latest call to
   * {@code getBytes}.
   */
  public int unusedSize()
  {
    return unusedSize;
  }

  /**
   * Returns the array of bytes representing this object data. The chunks are merged
   * into one array, which becomes the only chunk of this buffer.
   */
  public byte[] getBytes()
  {
    // This is measured before the merge, because afterwards the single chunk is exactly full.
    unusedSize = firstChunk.data.length - firstSize;
    byte[] data = new byte[totalSize];
    // Chunks run newest to oldest, so they are copied backwards from the end of the array.
    int offset = totalSize;
    for (Chunk c = firstChunk; c != null; c = c.next)
    {
      int count = c == firstChunk ? firstSize : c.data.length;
      offset -= count;
      System.arraycopy(c.data, 0, data, offset, count);
      // Old arrays are released. The merged array is full, so the next write starts a new chunk.
      c.data = null;
    }
    firstChunk = new Chunk(data);
    firstSize = totalSize;
    return data;
  }

  /**
   * Writes all data contents to the provided stream.
   */
  public void writeTo(OutputStream out) throws IOException
  {
    ArrayList<Chunk> arr = new ArrayList<>();
    for (Chunk c = firstChunk; c != null; c = c.next)
      arr.add(c);
    // Reversed so the oldest data is written first.
    Collections.reverse(arr);

    for (Chunk c : arr)
    {
      final int count = c == firstChunk ? firstSize : c.data.length;
      out.write(c.data, 0, count);
    }
  }

  // -----------------------------------------------------------------------------
  // ------------------------------ Implementation -------------------------------
  // -----------------------------------------------------------------------------

  // Chunks are linked from the newest (firstChunk) to the oldest.
  private static class Chunk
  {
    Chunk(int size, Chunk next)
    {
      data = new byte[size];
      this.next = next;
    }

    Chunk(byte[] data)
    {
      this.data = data;
    }

    byte[] data;
    Chunk next;
  }

  private Chunk firstChunk;

  private int firstSize;
  private int totalSize;
  private int unusedSize;

  private int nextChunkSize(int count)
  {
    // Example: totalSize 10 and count 7 give 3, raised to 4, then to 7, then rounded up to 8.
    int size = (int) (unusedMemoryFactor * (totalSize + count));
    if (size < 4)
      size = 4;
    if (size < count)
      size = count;
    int d = size & 3;
    if (d > 0)
      size += 4 - d;
    return size;
  }

  /**
   * Arguments are the initial size, the array length and the repeat count. A zero-filled array is
   * written that many times.
   */
  public static void main(String arg[]) throws Exception
  {
    int initial = Integer.parseInt(arg[0]);
    int len = Integer.parseInt(arg[1]);
    int count = Integer.parseInt(arg[2]);

    byte data[] = new byte[len]; // filled with 0's

    try (FndByteBufferOutputStream buf = new FndByteBufferOutputStream(initial))
    {
      for (int i = 0; i < count; i++)
      {
        buf.write(data);
      }
    }
  }

}
