package ifs.fnd.base;

/**
 * Signals a failed encryption. The message is written KEY:text with &amp;1..&amp;n placeholders.
 */
public class EncryptionException extends IfsException
{
   public EncryptionException(String msg, String... args)
   {
      super(ENCRYPTION_ERROR, msg, args);
   }

   public EncryptionException(Throwable cause, String msg, String... args)
   {
      super(cause, ENCRYPTION_ERROR, msg, args);
   }

   public EncryptionException(FndTranslatableText msg, String... args)
   {
      super(ENCRYPTION_ERROR, msg, args);
   }
}
