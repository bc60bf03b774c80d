/*
 * Defines the checked base exception that carries an error type code and a message. The message is
 * either translated once at construction from an FndTranslatableText, or stored raw with
 * parameters and translated on every getMessage call. The static error and runtimeError methods
 * dump an exception, then rethrow it or its cause if it is a runtime or IFS exception, and
 * otherwise throw an Error with a composite code. getTranslationID extracts an identifier from the
 * extra info or the raw message.
 */
package ifs.fnd.base;

import ifs.fnd.record.serialization.FndUtil;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public abstract class IfsException extends Exception
{
   protected String error;//NOSONAR

   public static final String APPLICATION_ERROR = "APP_ERROR";
   public static final String SYSTEM_ERROR = "SYS_ERROR";
   public static final String PARSE_ERROR = "PARSE_ERROR";
   public static final String SECURITY_ERROR = "SECURITY";
   public static final String MANUAL_DECISION = "DECISION";
   public static final String UNKNOWN = "UNKNOWN";
   public static final String VALIDATION_ERROR = "VALIDATION_ERROR";
   public static final String DATABASE_ERROR = "DATABASE_ERROR";
   public static final String USER_ABORT = "USER_ABORT";
   public static final String ENCRYPTION_ERROR = "ENCRYPTION_ERROR";
   public static final String LICENSE_VIOLATION_ERROR = "LICENSE_VIOLATION_ERROR";
   public static final String TRANSACTION_ID_MISMATCH_ERROR = "TRANSACTION_ID_MISMATCH_ERROR";
   public static final String CONNECTION_DESTROYED_ERROR = "CONNECTION_DESTROYED_ERROR";


   /**
    * Set only by the String-message constructors; it stays null when the message was already
    * translated from an FndTranslatableText.
    */
   private String[] params;//NOSONAR

   protected IfsException(String error, FndTranslatableText msg, String... args)
   {
      // The arguments are used here for the translation and are not kept in params.
      super(msg != null ? msg.translate(args) : null);
      this.error = error;
   }

   protected IfsException(Throwable cause, String error, FndTranslatableText msg, String... args)
   {
      this(error, msg, args);
      initCause(cause);
   }

   /**
    * Does same thing as {@link #error(int, Exception)} but ensures
    * that no IfsExceptions can be thrown.
    */
   public static void runtimeError(int pos, Exception e)
   {
      try
      {
         error(pos, e);
      }
      catch (IfsException ie)
      {
         // wrap the checked exception in a runtime exception without stack trace
         RuntimeException re = new RuntimeException(ie);
         // The wrapper gets an empty stack trace; the original IfsException stays reachable as its
         // cause.
         re.setStackTrace(new StackTraceElement[0]);
         throw re;
      }
   }

   /**
    * Dumps the exception and rethrows it, or its cause, if it is a runtime or IFS exception.
    * Otherwise an Error with an error code is thrown.
    * @param pos position code included in the error code
    */
   public static void error(int pos, Exception e) throws IfsException
   {
      long stamp = FndUtil.dump(pos, e);
      // checkException throws for a qualifying exception, so the Error below is reached only when
      // neither e nor its cause is rethrown.
      checkException(e, pos);
      Throwable t = e.getCause();
      if (t instanceof Exception)
         checkException((Exception) t, pos);
      // The code reads pos, then x and the error code of e, then x and the cause's code if there
      // is a cause, then the dump stamp in parentheses.
      Error err = new Error("Corrupted or missing framework library detected. Contact IFS. Error code: " + pos + "x" + FndUtil.getErrorCode(e)
            + (t == null ? "" : "x" + FndUtil.getErrorCode(t)) + " (" + stamp + ")");
      err.setStackTrace(new StackTraceElement[0]);
      throw err;
   }

   private static void checkException(Exception e, int pos) throws IfsException
   {
      // InvalidPropertiesException is excluded even though it is a runtime exception, so it falls
      // through to the Error path.
      if (e instanceof RuntimeException && !(e instanceof FndContext.InvalidPropertiesException))
      {
         e.setStackTrace(FndUtil.copyStack(e.getStackTrace(), pos));
         throw (RuntimeException) e;
      }
      if (e instanceof IfsException)
      {
         e.setStackTrace(FndUtil.copyStack(e.getStackTrace(), pos));
         throw (IfsException) e;
      }
   }

   protected IfsException(String error, String msg, String... args)
   {
      super(msg);
      this.error = error;
      this.params = args;
   }

   protected IfsException(Throwable cause, String error, String msg, String... args)
   {
      this(error, msg, args);
      initCause(cause);
   }

   @Override
   public String getMessage()
   {
      // Callers needing the untranslated text, such as getTranslationID, use super.getMessage
      // instead.
      return FndTranslation.translate(super.getMessage(), params);
   }

   public String getType()
   {
      return error;
   }
   
   public String getExtraInfo()
   {
      return null;
   }
   
   protected final String getTranslationID()
   {
      String extraInfo = getExtraInfo();
      String message = super.getMessage();
      
      // An empty string means no id was found; the extra info is tried first, and the message only
      // when that yields nothing.
      String translationId = "";
      if (extraInfo != null)
      {
         translationId = extractId(extraInfo);
      }
      if (translationId.length() == 0 && message != null)
      {
         translationId = extractId(message);
      }
      
      return translationId;
   }
   
   private String extractId(String message)
   {
      Pattern p;
      // For example, "ORA-20110: Module.Key: text" yields "Module.Key" and "FND_ERROR: text"
      // yields "FND_ERROR"; text without a matching prefix yields "".
      if (message.startsWith("ORA-"))
         p = Pattern.compile("^ORA-\\d*: ?(\\w*\\.\\w*): ?.*");
      else
         p = Pattern.compile("^([A-Z0-9_]*):");
      Matcher m = p.matcher(message);
      return m.find() ? m.group(1) : "";
   }
}
