package ifs.fnd.util;

/**
 * A simple switchable log to standard output; the switch starts off.
 */
public class Log
{
   private static volatile boolean mainSwitch = false;

   /** Turns logging on or off. */
   public static void setMainSwitch(boolean on)
   {
      mainSwitch = on;
   }

   /** Returns true when logging is on. */
   public static boolean on()
   {
      return mainSwitch;
   }

   /** Prints the line to standard output while logging is on. */
   public static void log(String msg)
   {
      if (mainSwitch)
         System.out.println(msg);
   }
}
