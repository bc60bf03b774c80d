package ifs.fnd.log;

import java.util.HashMap;
import java.util.Map;

/**
 * Hands out loggers and keeps the default levels: -1 off, 0 ERROR, 1 WARNING, 2 INFO, 3 TRACE,
 * 4 DEBUG. Category defaults start off (-1); the framework and class loggers start at ERROR (0).
 */
public class LogMgr
{
   static volatile int defaultApplicationLevel = -1;
   static volatile int defaultCallSequenceLevel = -1;
   static volatile int defaultDatabaseLevel = -1;
   static volatile int defaultRequestLevel = -1;
   static volatile int defaultResponseLevel = -1;

   private static int classLevel = 0;

   private static final Logger frameworkLogger = new Logger(0);

   private static final Map<String, Logger> classLoggers = new HashMap<String, Logger>();

   private static final ThreadLocal<ThreadLoggers> threadLoggers = new ThreadLocal<ThreadLoggers>();

   /** Returns the framework logger. */
   public static Logger getFrameworkLogger()
   {
      return frameworkLogger;
   }

   /** Returns the logger for a class, at the default class level. */
   public static synchronized Logger getClassLogger(Class<?> cls)
   {
      Logger log = classLoggers.get(cls.getName());
      if (log == null)
      {
         log = new Logger(classLevel);
         classLoggers.put(cls.getName(), log);
      }
      return log;
   }

   /** Returns the current thread's loggers, creating them on first use. */
   public static ThreadLoggers getThreadLoggers()
   {
      ThreadLoggers loggers = threadLoggers.get();
      if (loggers == null)
      {
         loggers = new ThreadLoggers();
         threadLoggers.set(loggers);
      }
      return loggers;
   }

   /** Sets this thread's own levels back to unset, so the defaults rule, and clears the last checked logger. */
   public static void reset()
   {
      getThreadLoggers().reset();
   }

   /** Drops the current thread's loggers. */
   public static void clearThreadLoggers()
   {
      threadLoggers.remove();
   }

   /** Sets every category default and the level of the framework and class loggers. */
   public static synchronized void setDefaultLevel(int level)
   {
      defaultApplicationLevel = level;
      defaultCallSequenceLevel = level;
      defaultDatabaseLevel = level;
      defaultRequestLevel = level;
      defaultResponseLevel = level;
      classLevel = level;
      frameworkLogger.setLevel(level);
      for (Logger log : classLoggers.values())
         log.setLevel(level);
   }

   /** Sets the default application code level. */
   public static void setDefaultApplicationLevel(int level)
   {
      defaultApplicationLevel = level;
   }

   /** Sets the default call sequence level. */
   public static void setDefaultCallSequenceLevel(int level)
   {
      defaultCallSequenceLevel = level;
   }

   /** Sets the default database access level. */
   public static void setDefaultDatabaseLevel(int level)
   {
      defaultDatabaseLevel = level;
   }

   /** Sets the default request level. */
   public static void setDefaultRequestLevel(int level)
   {
      defaultRequestLevel = level;
   }

   /** Sets the default response level. */
   public static void setDefaultResponseLevel(int level)
   {
      defaultResponseLevel = level;
   }

   /** Maps ERROR, WARNING, INFO, TRACE, DEBUG to 0..4; any other text or null gives -1. */
   public static int translateLogLevel(String level)
   {
      if ("ERROR".equals(level))
         return 0;
      if ("WARNING".equals(level))
         return 1;
      if ("INFO".equals(level))
         return 2;
      if ("TRACE".equals(level))
         return 3;
      if ("DEBUG".equals(level))
         return 4;
      return -1;
   }
}
