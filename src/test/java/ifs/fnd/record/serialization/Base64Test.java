/*
 * Checks the Base64 class through its static main, its instance encode and decode methods over
 * streams, and the static encodedSize and decodedSize helpers. Each test builds its input from the
 * shared data() bytes or from short literals. The encode and decode helpers wrap the stream calls
 * so that results compare as ISO-8859-1 strings and byte arrays. The JDK's java.util.Base64
 * encoder is the reference for output without line breaks, and each failure is matched by its
 * exact IOException message.
 */
package ifs.fnd.record.serialization;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The Base64 command line and the stream encoder and decoder.
 */
public class Base64Test
{
   /**
    * JUnit creates a fresh temporary folder before each test and deletes it afterwards, so the
    * command-line test's files never outlast the test.
    */
   @Rule
   public TemporaryFolder tmp = new TemporaryFolder();

   /** 100 bytes covering negative byte values; the last group is one byte. */
   private static byte[] data()
   {
      // 100 = 33 * 3 + 1, so the encoding ends in a group with two pad characters.
      byte[] b = new byte[100];
      for (int i = 0; i < b.length; i++)
         b[i] = (byte) (i * 37 + 11);
      return b;
   }

   private static String encode(byte[] in, Boolean newLines) throws IOException
   {
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      // A null flag selects the two-argument encode, so the tests can compare its default with the
      // explicit line-break setting.
      if (newLines == null)
         new Base64().encode(new ByteArrayInputStream(in), out);
      else
         new Base64().encode(new ByteArrayInputStream(in), out, newLines);
      // ISO-8859-1 maps each byte to one char, so the string has exactly as many chars as bytes
      // were written.
      return new String(out.toByteArray(), StandardCharsets.ISO_8859_1);
   }

   private static byte[] decode(String text) throws IOException
   {
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      // decode flushes its output
      byte[] in = text.getBytes(StandardCharsets.ISO_8859_1);
      // The result is read from the inner stream, so any bytes still held in the buffer would be
      // missing from it.
      new Base64().decode(new ByteArrayInputStream(in), new BufferedOutputStream(out));
      return out.toByteArray();
   }

   @Test
   public void commandLineRoundTripAndUsage() throws Exception
   {
      File in = tmp.newFile("in.bin");
      File enc = tmp.newFile("in.b64");
      File dec = tmp.newFile("out.bin");
      Files.write(in.toPath(), data());
      // The short command "e" encodes and the full word "decode" reverses it; the encoded file
      // must equal the line-broken stream encoding.
      Base64.main(new String[] {"e", in.getPath(), enc.getPath()});
      assertEquals(encode(data(), true), new String(Files.readAllBytes(enc.toPath()), StandardCharsets.ISO_8859_1));
      Base64.main(new String[] {"decode", enc.getPath(), dec.getPath()});
      assertArrayEquals(data(), Files.readAllBytes(dec.toPath()));

      // Each usage line ends with the platform separator, so the expected text matches on any
      // operating system.
      String nl = System.lineSeparator();
      String usage = "Usage: java Base64 e[ncode] <in-file> <out-file>" + nl
            + "       java Base64 d[ecode] <in-file> <out-file>" + nl;
      PrintStream old = System.out;
      ByteArrayOutputStream captured = new ByteArrayOutputStream();
      // Autoflush makes each printed line reach the captured buffer at once.
      System.setOut(new PrintStream(captured, true));
      try
      {
         // Both calls are invalid, one with no arguments and one with an unknown command letter,
         // and each must print the usage block once.
         Base64.main(new String[0]);
         Base64.main(new String[] {"x", in.getPath(), dec.getPath()});
      }
      finally
      {
         // Restoring in finally keeps later tests printing to the real console even when main
         // throws.
         System.setOut(old);
      }
      assertEquals(usage + usage, captured.toString());
      // The unknown command left out.bin untouched, so it still holds the bytes decoded earlier.
      assertArrayEquals(data(), Files.readAllBytes(dec.toPath()));
   }

   @Test
   public void encodeWithAndWithoutLineBreaks() throws IOException
   {
      // Reference encoding without line breaks: 100 bytes make 34 groups of four characters, 136
      // in all.
      String plain = java.util.Base64.getEncoder().encodeToString(data());
      assertEquals(136, plain.length());
      assertEquals(plain, encode(data(), false));
      // A break comes after every 76 characters and after the last line too, each as CR LF: 136 +
      // 2 * 2 = 140 chars.
      String lines = plain.substring(0, 76) + "\r\n" + plain.substring(76) + "\r\n";
      assertEquals(lines, encode(data(), true));
      // The two-argument encode behaves like newLines = true.
      assertEquals(lines, encode(data(), null));
      // A short single line still ends in CR LF.
      assertEquals("TWFu\r\n", encode("Man".getBytes(StandardCharsets.US_ASCII), true));
      assertEquals("TWE=", encode("Ma".getBytes(StandardCharsets.US_ASCII), false));
      // Empty input produces no characters, not even a line break.
      assertEquals("", encode(new byte[0], true));
      // encodedSize agrees with the lengths above, including the two CR LF pairs.
      assertEquals(140, Base64.encodedSize(100, true));
      assertEquals(136, Base64.encodedSize(100, false));
      assertEquals(0, Base64.encodedSize(0, true));
   }

   @Test
   public void decodeToStreamAndString() throws IOException
   {
      assertArrayEquals(data(), decode(encode(data(), true)));
      assertArrayEquals(data(), decode(encode(data(), false)));
      // Spaces, a lone LF and CR LF between characters are skipped, and the groups of the whole
      // stream are joined into one result.
      assertArrayEquals("ManMa".getBytes(StandardCharsets.US_ASCII), decode(" TW\nFu\r\nTWE="));
      // An empty stream decodes to zero bytes without error.
      assertArrayEquals(new byte[0], decode(""));
      // The one-argument decode returns the decoded content as a String instead of writing to a
      // stream; the expected word has two accented characters.
      String text = new Base64().decode(new ByteArrayInputStream("w6lsw6h2ZQ==".getBytes(StandardCharsets.US_ASCII)));
      assertEquals("\u00e9l\u00e8ve", text);
   }

   @Test
   public void decodedSizeCountsBreaksAndPadding() throws IOException
   {
      assertEquals(100, Base64.decodedSize(encode(data(), true).getBytes(StandardCharsets.ISO_8859_1), true));
      assertEquals(100, Base64.decodedSize(encode(data(), false).getBytes(StandardCharsets.ISO_8859_1), false));
      // Six input bytes less the CR LF leave one group of four characters: 3 bytes minus one pad =
      // 2.
      assertEquals(2, Base64.decodedSize("TWE=\r\n".getBytes(StandardCharsets.US_ASCII), true));
      // A lone LF is discounted as well: five bytes less one leave four characters, and 3 minus
      // two pads = 1.
      assertEquals(1, Base64.decodedSize("TQ==\n".getBytes(StandardCharsets.US_ASCII), true));
      // One full group without pads decodes to 3 bytes.
      assertEquals(3, Base64.decodedSize("TWFu".getBytes(StandardCharsets.US_ASCII), false));
      assertEquals(0, Base64.decodedSize(new byte[0], true));
   }

   @Test
   public void decodeRefusesBadInput()
   {
      // Tab is refused although space, CR and LF are skipped, as are '-' and a non-ASCII
      // character, and each message names the character.
      assertDecodeFails("TW\tu", "Invalid character '\t' in Base64 stream");
      assertDecodeFails("TW-u", "Invalid character '-' in Base64 stream");
      assertDecodeFails("TW\u00b5u", "Invalid character '\u00b5' in Base64 stream");
      // A pad in the first or second position of a group is refused, and a pad in the third
      // position may be followed only by another pad.
      assertDecodeFails("=WFu", "Invalid positioned Base64 pad character '='");
      assertDecodeFails("T=Fu", "Invalid positioned Base64 pad character '='");
      assertDecodeFails("TW=u", "Base64 pad character '=' followed by non pad character");
      // A trailing group of two or three characters ends the stream early.
      assertDecodeFails("TWFuTW", "Unexpected end of Base64 stream");
      assertDecodeFails("TWE", "Unexpected end of Base64 stream");
   }

   private static void assertDecodeFails(String text, String message)
   {
      try
      {
         decode(text);
         // fail throws an AssertionError, which the IOException catch does not swallow.
         fail("no IOException for " + text);
      }
      catch (IOException e)
      {
         assertEquals(message, e.getMessage());
      }
   }
}
