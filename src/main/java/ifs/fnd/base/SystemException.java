package ifs.fnd.base;

/**
 * Signals an internal error of the framework. The message is written KEY:text with &amp;1..&amp;n placeholders.
 */
public class SystemException extends IfsException
{
   public SystemException(String msg, String... args)
   {
      super(SYSTEM_ERROR, msg, args);
   }

   public SystemException(Throwable cause, String msg, String... args)
   {
      super(cause, SYSTEM_ERROR, msg, args);
   }

   public SystemException(FndTranslatableText msg, String... args)
   {
      super(SYSTEM_ERROR, msg, args);
   }
}
