/*
 * Checks FndDebug's category switches, debug lines and indent, the log switch and the fnd.debug
 * start-up property. Each switch is paired with a ThreadLoggers level. Debug lines are captured
 * through a LoggerOutput registered on the thread's loggers, and log output through a swapped
 * System.out. The property is checked in a child JVM running Probe, whose standard error is read
 * back. reset clears the shared static state before and after each test.
 */
package ifs.fnd.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import ifs.fnd.log.LogMgr;
import ifs.fnd.log.LoggerOutput;
import ifs.fnd.log.ThreadLoggers;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.function.ToIntFunction;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * FndDebug switches, debug lines, indent, the Log switch and the fnd.debug property.
 */
public class FndDebugTest
{
   /**
    * Run in a child JVM: writes one debug line.
    */
   public static class Probe
   {
      public static void main(String[] args)
      {
         // Writes through FndDebug alone, so any output shows debug was on from start-up in that
         // JVM; runProbe reads it from standard error.
         FndDebug.debug("x");
      }
   }

   /**
    * Collects every message passed to the LoggerOutput that capture registers; the expected
    * strings show each debug line ending in a newline.
    */
   private final StringBuilder out = new StringBuilder();

   @Before
   @After
   public void reset()
   {
      FndDebug.setDebugAll(false);
      FndDebug.resetDebugIndent();
      FndDebug.setLog(false);
      FndContext.clearCurrentContext();
   }

   private void capture()
   {
      // Registered on the test thread's loggers, where the debug lines of these tests are written.
      LogMgr.getThreadLoggers().registerLoggerOutput(new LoggerOutput()
      {
         @Override
         public void put(String msg)
         {
            out.append(msg);
         }
      });
   }

   @Test
   public void switchesSetDebugLevelOfTheirCategory() throws Exception
   {
      // The three lists are in matching order, so index c pairs a setter with its check and its
      // ThreadLoggers level; skeleton and stub arguments map to the request and response levels.
      List<Consumer<Boolean>> setters = Arrays.asList(FndDebug::setDebugApplicationCode,
         FndDebug::setDebugCallSequence, FndDebug::setDebugDbAccess,
         FndDebug::setDebugSkeletonArguments, FndDebug::setDebugStubArguments);
      List<BooleanSupplier> checks = Arrays.asList(FndDebug::isDebugApplicationCodeOn,
         FndDebug::isDebugCallSequenceOn, FndDebug::isDebugDbAccessOn,
         FndDebug::isDebugSkeletonArgumentsOn, FndDebug::isDebugStubArgumentsOn);
      List<ToIntFunction<ThreadLoggers>> levels = Arrays.asList(ThreadLoggers::getApplicationLevel,
         ThreadLoggers::getCallSequenceLevel, ThreadLoggers::getDatabaseLevel,
         ThreadLoggers::getRequestLevel, ThreadLoggers::getResponseLevel);
      for (int c = 0; c < 5; c++)
      {
         setters.get(c).accept(true);
         for (int k = 0; k < 5; k++)
         {
            // Turning one switch on sets only its own level to 4, while the other four stay at -1,
            // and only its own check reports true.
            assertEquals("level " + k + " with switch " + c, k == c ? 4 : -1, levels.get(k).applyAsInt(LogMgr.getThreadLoggers()));
            assertEquals("check " + k + " with switch " + c, k == c, checks.get(k).getAsBoolean());
         }
         // isDebugOn is true while any one switch is on, and false again once that switch is off.
         assertTrue(FndDebug.isDebugOn());
         setters.get(c).accept(false);
         assertEquals(-1, levels.get(c).applyAsInt(LogMgr.getThreadLoggers()));
         assertFalse(checks.get(c).getAsBoolean());
         assertFalse(FndDebug.isDebugOn());
      }
      // setDebugAll raises all five levels to 4 at once.
      FndDebug.setDebugAll(true);
      for (int k = 0; k < 5; k++)
      {
         assertEquals(4, levels.get(k).applyAsInt(LogMgr.getThreadLoggers()));
         assertTrue(checks.get(k).getAsBoolean());
      }
      FndDebug.setDebugAll(false);
      assertFalse(FndDebug.isDebugOn());

      // The switches are defaults for every thread, not only the one that set them.
      FndDebug.setDebugDbAccess(true);
      // The result leaves the new thread through a one-element array, as a lambda can only capture
      // effectively final locals; join makes the write visible before it is read.
      final boolean[] seen = new boolean[1];
      Thread t = new Thread(() -> seen[0] = FndDebug.isDebugDbAccessOn());
      t.start();
      t.join();
      assertTrue(seen[0]);
   }

   @Test
   public void debugLinesFillPlaceholdersWhileDebugIsOn()
   {
      capture();
      // Written while every switch is off, so it must not appear.
      FndDebug.debug("off &1", "0");
      FndDebug.setDebugCallSequence(true);
      FndDebug.debug("order &1", "42");
      // &n takes the n-th argument, so "&5&4&3&2&1|" with a to e gives "edcba|".
      FndDebug.debug("&5&4&3&2&1|", "a", "b", "c", "d", "e");
      // With no arguments the first placeholder becomes NoParameter and the second becomes empty,
      // giving "none NoParameter .".
      FndDebug.debug("none &1 &2.");
      assertEquals("order 42\nedcba|\nnone NoParameter .\n", out.toString());
   }

   @Test
   public void indentPrefixesDebugLines()
   {
      capture();
      FndDebug.setDebugApplicationCode(true);
      // Each push adds three spaces, so after two pushes "deep" gets six, and after one pop "one"
      // gets three.
      FndDebug.pushDebugIndent();
      FndDebug.pushDebugIndent();
      FndDebug.debug("deep");
      FndDebug.popDebugIndent();
      FndDebug.debug("one");
      FndDebug.popDebugIndent();
      // A pop with no indent left keeps the indent at zero, so "top" is unindented.
      FndDebug.popDebugIndent();
      FndDebug.debug("top");
      FndDebug.pushDebugIndent();
      // resetDebugIndent drops the pending push, so "reset" is unindented too.
      FndDebug.resetDebugIndent();
      FndDebug.debug("reset");
      assertEquals("      deep\n   one\ntop\nreset\n", out.toString());
   }

   @Test
   public void logSwitchControlsStandardOutput()
   {
      PrintStream old = System.out;
      ByteArrayOutputStream buf = new ByteArrayOutputStream();
      boolean before;
      boolean after;
      // System.out is swapped for a buffer and restored in finally. The results are asserted only
      // after that, so a failing assertion never leaves output redirected.
      System.setOut(new PrintStream(buf, true));
      try
      {
         before = FndDebug.isLogOn();
         // Log is still off here, so this line must not reach the buffer.
         FndDebug.log("hidden");
         FndDebug.setLog(true);
         after = FndDebug.isLogOn();
         FndDebug.log("shown");
      }
      finally
      {
         System.setOut(old);
      }
      assertFalse(before);
      assertTrue(after);
      assertEquals("shown" + System.lineSeparator(), new String(buf.toByteArray(), StandardCharsets.UTF_8));
   }

   private static String runProbe(String... options) throws Exception
   {
      // The child classpath joins the code-source locations of FndDebug and of Probe with the
      // platform path separator, whether each is a jar or a directory.
      String cp = new File(FndDebug.class.getProtectionDomain().getCodeSource().getLocation().toURI()).getPath()
         + File.pathSeparator
         + new File(Probe.class.getProtectionDomain().getCodeSource().getLocation().toURI()).getPath();
      // The child's standard error goes to a temporary file, which is deleted in finally whatever
      // the outcome.
      File err = File.createTempFile("fnddebug", ".err");
      try
      {
         List<String> cmd = new ArrayList<String>();
         cmd.add(new File(System.getProperty("java.home"), "bin/java").getPath());
         // JVM options such as -D properties must come before -cp and the main class to take
         // effect.
         cmd.addAll(Arrays.asList(options));
         cmd.addAll(Arrays.asList("-cp", cp, Probe.class.getName()));
         Process p = new ProcessBuilder(cmd).redirectError(err).start();
         // A child that does not finish within 60 seconds fails the test instead of hanging it.
         assertTrue("child JVM finished", p.waitFor(60, TimeUnit.SECONDS));
         assertEquals(0, p.exitValue());
         return new String(Files.readAllBytes(err.toPath()), StandardCharsets.UTF_8);
      }
      finally
      {
         err.delete();
      }
   }

   @Test
   public void fndDebugPropertyTurnsDebugOnAtStartUp() throws Exception
   {
      // With -Dfnd.debug=true the probe's line reaches standard error; without it nothing is
      // written.
      assertEquals("x\n", runProbe("-Dfnd.debug=true"));
      assertEquals("", runProbe());
   }
}
