package ifs.fnd.base;

/**
 * An unchecked exception of the framework, carrying the exception that caused it.
 */
public class IfsRuntimeException extends RuntimeException
{
   public IfsRuntimeException(Throwable cause, String msg)
   {
      super(msg, cause);
   }

   /**
    * The message is translated with the given arguments.
    */
   public IfsRuntimeException(Throwable cause, FndTranslatableText msg, String... args)
   {
      super(msg.translate(args), cause);
   }
}
