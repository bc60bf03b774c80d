package ifs.fnd.record;

import ifs.fnd.base.ParseException;

/**
 * An attribute holding a Boolean, kept as its text "TRUE" or "FALSE" (the form the framework's
 * flags take everywhere).
 */
public class FndBoolean extends FndAttribute
{
   FndBoolean(String name)
   {
      super(FndAttributeType.BOOLEAN, name);
   }

   /**
    * Creates a boolean attribute holding the value, which may be null.
    */
   public FndBoolean(String name, Boolean value)
   {
      super(FndAttributeType.BOOLEAN, name, value == null ? null : value.booleanValue() ? "TRUE" : "FALSE");
   }

   @Override
   Object fromText(String text) throws ParseException
   {
      toBoolean(text);
      return text;
   }

   /**
    * Converts "TRUE" or "FALSE" to a Boolean.
    */
   static Boolean toBoolean(String text) throws ParseException
   {
      if ("TRUE".equals(text))
         return Boolean.TRUE;
      if ("FALSE".equals(text))
         return Boolean.FALSE;
      throw new ParseException("BADBOOL:Not a boolean value: &1", text);
   }
}
