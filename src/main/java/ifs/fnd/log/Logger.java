package ifs.fnd.log;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * Writes messages up to its level: -1 off, 0 ERROR, 1 WARNING, 2 INFO, 3 TRACE, 4 DEBUG.
 * A message goes to the LoggerOutputs registered on the current thread's ThreadLoggers, or to
 * standard error when none is registered.
 */
public class Logger
{
   /** True when the level is TRACE (3) or higher. */
   public volatile boolean trace;

   /** True when the level is DEBUG (4). */
   public volatile boolean debug;

   private volatile int level;

   Logger(int level)
   {
      setLevel(level);
   }

   void setLevel(int level)
   {
      this.level = level;
      trace = level >= 3;
      debug = level >= 4;
   }

   /**
    * Writes an error message. &amp;1..&amp;n in the text are filled from params.
    */
   public void error(String text, Object... params)
   {
      write(0, null, text, params);
   }

   /**
    * Writes an error message followed by the throwable and its stack trace.
    */
   public void error(Throwable t, String text, Object... params)
   {
      write(0, t, text, params);
   }

   /**
    * Writes a warning message.
    */
   public void warning(String text, Object... params)
   {
      write(1, null, text, params);
   }

   /**
    * Writes an info message.
    */
   public void info(String text, Object... params)
   {
      write(2, null, text, params);
   }

   /**
    * Writes a trace message.
    */
   public void trace(String text, Object... params)
   {
      write(3, null, text, params);
   }

   /**
    * Writes a debug message.
    */
   public void debug(String text, Object... params)
   {
      write(4, null, text, params);
   }

   private void write(int msgLevel, Throwable t, String text, Object[] params)
   {
      if (level < msgLevel)
         return;
      StringBuilder buf = format(text, params);
      if (t != null)
      {
         StringWriter sw = new StringWriter();
         t.printStackTrace(new PrintWriter(sw));
         buf.append('\n').append(sw.toString());
      }
      if (buf.length() == 0 || buf.charAt(buf.length() - 1) != '\n')
         buf.append('\n');
      LogMgr.getThreadLoggers().put(buf.toString());
   }

   /**
    * Fills &amp;1..&amp;n from params; params with no placeholder are appended, space-separated.
    */
   private static StringBuilder format(String text, Object[] params)
   {
      int count = params == null ? 0 : params.length;
      boolean[] used = new boolean[count];
      StringBuilder buf = new StringBuilder();
      String s = String.valueOf(text);
      int i = 0;
      while (i < s.length())
      {
         char c = s.charAt(i);
         int j = i + 1;
         if (c == '&')
         {
            while (j < s.length() && Character.isDigit(s.charAt(j)))
               j++;
            if (j > i + 1 && j - i <= 10)
            {
               int n = Integer.parseInt(s.substring(i + 1, j));
               if (n >= 1 && n <= count)
               {
                  buf.append(params[n - 1]);
                  used[n - 1] = true;
                  i = j;
                  continue;
               }
            }
         }
         buf.append(s, i, j);
         i = j;
      }
      for (int k = 0; k < count; k++)
      {
         if (!used[k])
            buf.append(' ').append(params[k]);
      }
      return buf;
   }
}
