package ifs.fnd.log;

import java.util.ArrayList;
import java.util.List;

/**
 * The loggers of one thread, one per category. A category's level is the higher of the level set
 * on this thread (-1 when unset) and LogMgr's default for that category.
 */
public class ThreadLoggers
{
   private int applicationLevel = -1;
   private int callSequenceLevel = -1;
   private int databaseLevel = -1;
   private int requestLevel = -1;
   private int responseLevel = -1;

   private final Logger applicationLogger = new Logger(-1);
   private final Logger callSequenceLogger = new Logger(-1);
   private final Logger databaseLogger = new Logger(-1);
   private final Logger requestLogger = new Logger(-1);
   private final Logger responseLogger = new Logger(-1);

   private Logger lastCheckedLogger;

   private final List<LoggerOutput> outputs = new ArrayList<LoggerOutput>();

   ThreadLoggers()
   {
      refresh();
   }

   /** Returns the application code logger. */
   public Logger getApplicationLogger()
   {
      refresh();
      return applicationLogger;
   }

   /** Returns the call sequence logger. */
   public Logger getCallSequenceLogger()
   {
      refresh();
      return callSequenceLogger;
   }

   /** Returns the database access logger. */
   public Logger getDatabaseLogger()
   {
      refresh();
      return databaseLogger;
   }

   /** Returns the request (skeleton arguments) logger. */
   public Logger getRequestLogger()
   {
      refresh();
      return requestLogger;
   }

   /** Returns the response (stub arguments) logger. */
   public Logger getResponseLogger()
   {
      refresh();
      return responseLogger;
   }

   /** Returns the application code level. */
   public int getApplicationLevel()
   {
      return Math.max(applicationLevel, LogMgr.defaultApplicationLevel);
   }

   /** Sets this thread's application code level. */
   public void setApplicationLevel(int level)
   {
      applicationLevel = level;
      refresh();
   }

   /** Returns the call sequence level. */
   public int getCallSequenceLevel()
   {
      return Math.max(callSequenceLevel, LogMgr.defaultCallSequenceLevel);
   }

   /** Sets this thread's call sequence level. */
   public void setCallSequenceLevel(int level)
   {
      callSequenceLevel = level;
      refresh();
   }

   /** Returns the database access level. */
   public int getDatabaseLevel()
   {
      return Math.max(databaseLevel, LogMgr.defaultDatabaseLevel);
   }

   /** Sets this thread's database access level. */
   public void setDatabaseLevel(int level)
   {
      databaseLevel = level;
      refresh();
   }

   /** Returns the request level. */
   public int getRequestLevel()
   {
      return Math.max(requestLevel, LogMgr.defaultRequestLevel);
   }

   /** Sets this thread's request level. */
   public void setRequestLevel(int level)
   {
      requestLevel = level;
      refresh();
   }

   /** Returns the response level. */
   public int getResponseLevel()
   {
      return Math.max(responseLevel, LogMgr.defaultResponseLevel);
   }

   /** Sets this thread's response level. */
   public void setResponseLevel(int level)
   {
      responseLevel = level;
      refresh();
   }

   /** Sets this thread's level for all five categories. */
   public void setLevel(int level)
   {
      applicationLevel = level;
      callSequenceLevel = level;
      databaseLevel = level;
      requestLevel = level;
      responseLevel = level;
      refresh();
   }

   /** Returns the logger last recorded by setLastCheckedLogger, or null. */
   public Logger getLastCheckedLogger()
   {
      refresh();
      return lastCheckedLogger;
   }

   /** Records the logger last found switched on. */
   public void setLastCheckedLogger(Logger logger)
   {
      lastCheckedLogger = logger;
   }

   /** Adds an output for this thread's messages; null or an output already added is ignored. */
   public void registerLoggerOutput(LoggerOutput output)
   {
      if (output != null && !outputs.contains(output))
         outputs.add(output);
   }

   /** Removes an output; null is ignored. */
   public void unregisterLoggerOutput(LoggerOutput output)
   {
      if (output != null)
         outputs.remove(output);
   }

   /**
    * Clears this thread's own levels and the last checked logger.
    */
   void reset()
   {
      lastCheckedLogger = null;
      setLevel(-1);
   }

   /**
    * Passes a message to the registered outputs, or to standard error when there are none.
    */
   void put(String msg)
   {
      if (outputs.isEmpty())
         System.err.print(msg);
      else
      {
         for (LoggerOutput output : outputs)
            output.put(msg);
      }
   }

   private void refresh()
   {
      applicationLogger.setLevel(getApplicationLevel());
      callSequenceLogger.setLevel(getCallSequenceLevel());
      databaseLogger.setLevel(getDatabaseLevel());
      requestLogger.setLevel(getRequestLevel());
      responseLogger.setLevel(getResponseLevel());
   }
}
