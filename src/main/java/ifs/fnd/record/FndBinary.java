package ifs.fnd.record;

import ifs.fnd.base.ParseException;
import ifs.fnd.record.serialization.FndUtil;

import java.io.IOException;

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
      return value == null ? null : FndUtil.toBase64Text((byte[]) value);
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
