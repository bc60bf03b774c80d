package ifs.fnd.record.serialization;

import ifs.fnd.base.ParseException;

import java.io.BufferedWriter;
import java.io.IOException;

/**
 * Writes delimiters and tokens of the token stream to a character stream.
 */
public class FndTokenWriter
{
   private final BufferedWriter out;

   public FndTokenWriter(BufferedWriter out)
   {
      this.out = out;
   }

   /**
    * Writes one character, usually a delimiter.
    */
   public void write(char ch) throws ParseException
   {
      try
      {
         out.write(ch);
      }
      catch (IOException e)
      {
         throw new ParseException(e, "WRITEERROR: Could not write token stream: &1", e.getMessage());
      }
   }

   /**
    * Writes a token.
    */
   public void write(String token) throws ParseException
   {
      try
      {
         out.write(token);
      }
      catch (IOException e)
      {
         throw new ParseException(e, "WRITEERROR: Could not write token stream: &1", e.getMessage());
      }
   }
}
