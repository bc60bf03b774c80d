package ifs.fnd.record.serialization;

import ifs.fnd.base.ParseException;

import java.io.BufferedReader;
import java.io.IOException;

/**
 * Reads delimiters (control characters 14 to 28) and the tokens between them from a character
 * stream. Subclasses read other sources.
 */
public class FndTokenReader
{
   private BufferedReader in;

   /** The character read ahead by getToken, or -1 when there is none. */
   private int next = -1;

   public FndTokenReader(BufferedReader in)
   {
      this.in = in;
   }

   /**
    * For subclasses that read another source.
    */
   protected FndTokenReader()
   {
   }

   /**
    * Reads the next character, which must be a delimiter.
    * @throws ParseException at end of stream or when the character is not a delimiter
    */
   public char getDelimiter() throws ParseException
   {
      int ch = read();
      if (ch < 0)
         throw new ParseException("EOSDELIM: Expecting delimiter but found end-of-stream");
      if (isDelimiter(ch))
         return (char) ch;
      throw new ParseException("NODELIM: Expecting delimiter but found character code " + ch);
   }

   /**
    * Reads the text up to the next delimiter, which is left for getDelimiter.
    * @throws ParseException at end of stream
    */
   public String getToken() throws ParseException
   {
      StringBuilder token = new StringBuilder();
      int ch = read();
      while (ch >= 0 && !isDelimiter(ch))
      {
         token.append((char) ch);
         ch = read();
      }
      if (ch < 0)
         throw new ParseException("EOSTOKEN: Expecting token but found end-of-stream");
      next = ch;
      return token.toString();
   }

   /**
    * Reads Base64 text up to the next delimiter and returns the bytes it stands for.
    * @throws ParseException at end of stream or on bad Base64 text
    */
   public byte[] getBinaryToken() throws ParseException
   {
      String data = getToken();
      try
      {
         return FndUtil.fromBase64Text(data);
      }
      catch (IOException e)
      {
         throw new ParseException(e, "BASE64ERROR: Error while decoding BASE64 data: &1", e.getMessage());
      }
   }

   private int read() throws ParseException
   {
      if (next >= 0)
      {
         int ch = next;
         next = -1;
         return ch;
      }
      try
      {
         return in.read();
      }
      catch (IOException e)
      {
         throw new ParseException(e, "READERROR: Could not read token stream: &1", e.getMessage());
      }
   }

   private static boolean isDelimiter(int ch)
   {
      return ch >= 14 && ch <= 28;
   }
}
