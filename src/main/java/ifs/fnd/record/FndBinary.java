package ifs.fnd.record;

import ifs.fnd.base.ParseException;
import ifs.fnd.record.serialization.Base64;
import ifs.fnd.record.serialization.FndUtil;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;

/**
 * An attribute holding bytes. Its text is the Base64 form of the bytes, without line breaks.
 */
public class FndBinary extends FndAttribute
{
   FndBinary(String name)
   {
      super(FndAttributeType.BINARY, name);
   }

   /**
    * Creates a binary attribute holding the value, which may be null.
    */
   public FndBinary(String name, byte[] value)
   {
      super(FndAttributeType.BINARY, name, value);
   }

   /**
    * Returns the value.
    */
   public byte[] getValue()
   {
      return (byte[]) value;
   }

   /**
    * Returns the value as Base64 text, or null for a null value.
    */
   @Override
   public String toString()
   {
      if (value == null)
         return null;
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      try
      {
         new Base64().encode(new ByteArrayInputStream((byte[]) value), out, false);
      }
      catch (IOException e)
      {
         // Streams over byte arrays do not fail.
         throw new UncheckedIOException(e);
      }
      return new String(out.toByteArray(), StandardCharsets.ISO_8859_1);
   }

   @Override
   Object fromText(String text) throws ParseException
   {
      try
      {
         return FndUtil.fromBase64Text(text);
      }
      catch (IOException e)
      {
         throw new ParseException(e, "BADBASE64:Not Base64 text: &1", text);
      }
   }
}
