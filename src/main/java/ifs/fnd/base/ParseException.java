package ifs.fnd.base;

/**
 * Signals malformed or unexpected input. The message is written KEY:text with &amp;1..&amp;n placeholders.
 */
public class ParseException extends IfsException
{
   public ParseException(String msg, String... args)
   {
      super(PARSE_ERROR, msg, args);
   }

   public ParseException(Throwable cause, String msg, String... args)
   {
      super(cause, PARSE_ERROR, msg, args);
   }

   public ParseException(FndTranslatableText msg, String... args)
   {
      super(PARSE_ERROR, msg, args);
   }
}
