package ifs.fnd.record.serialization;

import ifs.fnd.util.Str;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Base64 encoder and decoder working on streams.
 *
 * <ul>
 * <li>Encoding, optionally with line breaks after every 76 encoded characters.
 * <li>Decoding. Spaces and line breaks are skipped, other characters outside of the encoding
 * alphabet and an unexpected end of stream cause an IOException.
 * </ul>
 */
public class Base64
{

  public Base64()
  {
  }

  ///// ENCODING

  // Entire input stream must be encoded at once. Input size must be >= 0.
  public void encode(InputStream in, OutputStream out) throws IOException
  {
    encode(in, out, true);
  }

  // Entire input stream must be encoded at once. Input size must be >= 0. Controllable linebreaks
  public void encode(InputStream in, OutputStream out, boolean newLines) throws IOException
  {
    input = in;
    output = out;

    int pos;
    int count;
    // 57 bytes make 19 groups of 3, and so exactly 76 encoded characters per line.
    byte data[] = new byte[BYTES_PER_LINE]; // bytes already read, but not written.

    while (true)
    {
      // fill returns less than a full line only when the stream has ended, so a short count marks
      // the last line.
      count = fill(data);
      if (count == 0)
        break;
      for (pos = 0; pos < count; pos += BYTES_PER_ATOM)
      {
        if (pos + BYTES_PER_ATOM <= count)
        {
          encodeGroup(data, pos, BYTES_PER_ATOM);
        } else
        {
          // Only the last group can be short (1 or 2 bytes), and it is padded with '='.
          encodeGroup(data, pos, count - pos);
        }
      }
      // The break follows every written line, the last one included. Empty input writes nothing at
      // all.
      if (newLines)
      {
        out.write('\r');
        out.write('\n');
      }
      // there was a line's worth of data. Maybe more remains.
      // If no line's worth, there was no data.
      if (count < BYTES_PER_LINE)
        break;
    }
    // The streams live in fields, so one instance must not encode or decode two streams at the
    // same time.
    input = null;
    output = null;
  }

  // Encode a group of bytes. This involves 1-3 bytes expanding to 4
  private void encodeGroup(byte data[], int offset, int len) throws IOException
  {
    int b1, b2, b3;
    if (len == 1)
    {
      // Bytes are signed, so the masks after each shift remove the sign extension. Example: 0xFF
      // gives b1 = -1, and (b1 >>> 2) & 0x3f = 63, which maps to '/'.
      b1 = data[offset];
      b2 = 0;
      b3 = 0;
      output.write(MAP[(b1 >>> 2) & 0x3f]);
      output.write(MAP[((b1 << 4) & 0x30) + ((b2 >>> 4) & 0xf)]);
      output.write('=');
      output.write('=');
    } else if (len == 2)
    {
      b1 = data[offset];
      b2 = data[offset + 1];
      b3 = 0;
      output.write(MAP[(b1 >>> 2) & 0x3f]);
      output.write(MAP[((b1 << 4) & 0x30) + ((b2 >>> 4) & 0xf)]);
      output.write(MAP[((b2 << 2) & 0x3c) + ((b3 >>> 6) & 0x3)]);
      output.write('=');
    } else
    {
      b1 = data[offset];
      b2 = data[offset + 1];
      b3 = data[offset + 2];
      output.write(MAP[(b1 >>> 2) & 0x3f]);
      output.write(MAP[((b1 << 4) & 0x30) + ((b2 >>> 4) & 0xf)]);
      output.write(MAP[((b2 << 2) & 0x3c) + ((b3 >>> 6) & 0x3)]);
      output.write(MAP[b3 & 0x3f]);
    }
  }

  // Helper: fills data buffer with data, reads up to its maximum length.
  // returns how much data that actually was read.

  private int fill(byte data[]) throws IOException
  {
    int i;
    int q;
    for (i = 0; i < data.length; i++)
    {
      q = input.read();
      if (q == -1)
        return i;
      data[i] = (byte) q;
    }
    return data.length;
  }

  // /////// DECODING

  /*
   * Handles characters in the encoding alphabet, '=' for padding, and allows for characters to be skipped. Other
   * characters are not permitted.
   */
  private static final byte[] MAP = { 'A', 'B', 'C', 'D', 'E', 'F', 'G', 'H', 'I', 'J', 'K', 'L', 'M', 'N', 'O', 'P',
      'Q', 'R', 'S', 'T', 'U', 'V', 'W', 'X', 'Y', 'Z', 'a', 'b', 'c', 'd', 'e', 'f', 'g', 'h', 'i', 'j', 'k', 'l',
      'm', 'n', 'o', 'p', 'q', 'r', 's', 't', 'u', 'v', 'w', 'x', 'y', 'z', '0', '1', '2', '3', '4', '5', '6', '7',
      '8', '9', '+', '/' };

  /**
   * Covers ASCII only. decodeByte rejects codes above 127 before indexing this table.
   */
  private static final byte demap[] = new byte[128];

  /**
   * The markers lie outside 0..63, so they cannot collide with a decoded 6-bit value.
   */
  private static final byte BAD = 100;
  private static final byte SKIP = 101;
  private static final byte PAD = 102;

  static
  {
    int i;
    for (i = 0; i < 128; i++)
      demap[i] = BAD;
    for (i = 0; i < 64; i++)
      demap[MAP[i]] = (byte) i;
    // Only space, CR and LF are skipped. Tabs and other whitespace stay BAD and cause an
    // IOException.
    demap[' '] = SKIP;
    demap['\r'] = SKIP;
    demap['\n'] = SKIP;
    demap['='] = PAD;
  }

  // Decodes entire stream. Stream is assumed to be correctly terminated.
  // If not, an exception will be thrown.
  public void decode(InputStream in, OutputStream out) throws IOException
  {
    input = in;
    output = out;
    try
    {
      while (true)
      {
        // The loop ends only when input runs out at the start of a group. Output is flushed only
        // on that clean end.
        decodeGroup();
      }
    }
    catch (final EndOfStreamException eos)
    {
      output.flush();
    }
    finally
    {
      input = null;
      output = null;
    }
  }

  // Decode bytes from this input stream and return as a string. Stream is assumed to be correctly terminated.
  // If not, an exception will be thrown.
  public String decode(InputStream in) throws IOException
  {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    decode(in, out);
    return Str.bytesToString(out.toByteArray());
  }

  /*
   * Reads the next decoded value from the input stream, skipping spaces and line breaks. Throws
   * EndOfStreamException if the stream was consumed, and an IOException if an invalid character is encountered.
   */

  private byte decodeByte() throws IOException
  {
    int q;
    byte r;
    while (true)
    {
      q = input.read();
      // A byte above 127 would index past the 128-entry table, so it is reported as a bad
      // character first.
      if ((q < 0) || (q > 127))
      {
        if (q == -1)
        {
          throw new EndOfStreamException();
        }
        badCharacter(q);
      }
      r = demap[q];
      if (r == SKIP)
        continue;
      if (r == BAD)
        badCharacter(q);
      return r;
    }
  }

  // Read, decode and write a group.
  private void decodeGroup() throws IOException
  {
    int b1;
    int b2;
    byte b3, b4;

    // End of input here is a normal stop. Inside the group it becomes an IOException.
    b1 = decodeByte();
    try
    {
      b2 = decodeByte();
      b3 = decodeByte();
      b4 = decodeByte();
    }
    catch (final EndOfStreamException eos)
    {
      throw new IOException("Unexpected end of Base64 stream", eos);
    }

    // Padding is allowed only in the third and fourth positions of a group.
    if ((b1 == PAD) || (b2 == PAD))
    {
      throw new IOException("Invalid positioned Base64 pad character '='");
    }
    int count;
    if (b3 == PAD)
    {
      if (b4 != PAD)
        throw new IOException("Base64 pad character '=' followed by non pad character");
      count = 1;
    } else if (b4 == PAD)
    {
      count = 2;
    } else
    {
      count = 3;
    }

    // Example: "TWFu" decodes to 19, 22, 5, 46, which gives the bytes "Man".
    output.write((byte) ((b1 << 2) & 0xfc | ((b2 >>> 4) & 0x3)));
    if (count > 1)
      output.write((byte) ((b2 << 4) & 0xf0 | ((b3 >>> 2) & 0xf)));
    if (count > 2)
      output.write((byte) ((b3 << 6) & 0xc0 | ((b4) & 0x3f)));
  }

  private void badCharacter(int ch) throws IOException
  {
    throw new IOException("Invalid character '" + ((char) ch) + "' in Base64 stream");
  }

  private InputStream input;
  private OutputStream output;

  static final int BYTES_PER_ATOM = 3;
  static final int BYTES_PER_LINE = 57;

  /**
   * This matches the CRLF pairs written by encode. Example: 100 bytes give ceil(100/3)*4 = 136
   * characters; ceil(136/76) = 2 lines add 4, so the result is 140.
   */
  public static int encodedSize(int length, boolean newLines)
  {
    if (length == 0)
      return 0;
    int base64Size = (int) (Math.ceil((double) length / BYTES_PER_ATOM) * 4);
    if (newLines)
    {
      int lineSize = (int) (Math.ceil((double) base64Size / 76) * 2);
      return base64Size + lineSize;
    } else
    {
      return base64Size;
    }
  }

  /**
   * This is an estimate from the length and the trailing '=' signs. It counts 2-byte breaks if any
   * CR is present, otherwise 1-byte breaks.
   */
  public static int decodedSize(byte[] data, boolean newLines)
  {
    int len = data.length;
    if (len == 0)
      return 0;

    int size = len;
    int breakSize = 0;
    if (newLines)
    {
      // each encoded line is 76 characters followed by a line break
      int lines = (int) (Math.ceil((double) len / 78));
      // With newLines, the data is expected to end with a line break. last then points at the
      // last character before that break.
      breakSize = lastIndexOf(data, (byte) '\r') >= 0 ? 2 : 1;
      size -= lines * breakSize;
    }
    size = size / 4 * 3;
    int last = len - breakSize - 1;
    // Example: "TWE=\r\n" gives (6 - 2) / 4 * 3 = 3, and one '=' brings it to 2.
    if (data[last] == '=')
      size--;
    if (data[last - 1] == '=')
      size--;

    // at least one byte is reported for non-empty input
    return (size < 1) ? 1 : size;
  }

  private static int lastIndexOf(byte[] arr, byte value)
  {
    for (int i = arr.length - 1; i >= 0; i--)
    {
      if (arr[i] == value)
      {
        return i;
      }
    }
    return -1;
  }

  /**
   * Expects a mode starting with "e" or "d", then the input file and the output file. Encoding
   * here always writes line breaks. Any other arguments print the usage text.
   */
  public static void main(String a[]) throws Exception
  {

    final int bufsize = 64000;

    if (a.length == 3)
    {
      if (a[0].startsWith("e"))
        try (InputStream in = new BufferedInputStream(new FileInputStream(a[1]), bufsize);
             OutputStream out = new BufferedOutputStream(new FileOutputStream(a[2]), bufsize))
        {
          Base64 e = new Base64();
          e.encode(in, out);
          return;
        }

      if (a[0].startsWith("d"))
        try (InputStream in = new BufferedInputStream(new FileInputStream(a[1]), bufsize);
             OutputStream out = new BufferedOutputStream(new FileOutputStream(a[2]), bufsize))
        {
          Base64 d = new Base64();
          d.decode(in, out);
          return;
        }
    }
    System.out.println("Usage: java Base64 e[ncode] <in-file> <out-file>");
    System.out.println("       java Base64 d[ecode] <in-file> <out-file>");
  }
}
