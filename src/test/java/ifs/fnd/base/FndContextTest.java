package ifs.fnd.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import ifs.fnd.internal.FndRecordInternals;
import ifs.fnd.log.LogMgr;
import ifs.fnd.log.LoggerOutput;
import ifs.fnd.record.FndAbstractRecord;
import ifs.fnd.record.FndRecord;
import ifs.fnd.record.FndStorageType;
import ifs.fnd.record.serialization.FndByteArrayTokenReader;
import ifs.fnd.remote.FndRemoteContext;

import java.nio.charset.StandardCharsets;
import java.util.Locale;

import org.junit.After;
import org.junit.Test;

/**
 * Jobs 8, 10 to 15: the per-thread context, errors, debugging, settings, locale, formats and the
 * property check.
 */
public class FndContextTest
{
   @After
   public void reset()
   {
      FndContext.clearCurrentContext();
      FndDebug.setDebugAll(false);
   }

   private static FndRecord child(FndRecord rec, String name)
   {
      for (FndAbstractRecord r : FndRecordInternals.getRecords(rec))
         if (r.getName().equals(name))
            return (FndRecord) r;
      return null;
   }

   /** Parses a context holding FND_CONTEXT with the given items into ctx. */
   private static void parseSys(FndContext ctx, String items) throws ParseException
   {
      String s = "\u001b\u0018FND_CONTEXT\u001b" + items + "\u001a\u001a";
      ctx.parse(new FndByteArrayTokenReader(s.getBytes(StandardCharsets.UTF_8)));
   }

   private static String text(String name, String value)
   {
      return "\u0018" + name + "\u0017TEXT\u0015" + value;
   }

   @Test
   public void currentContextIsOnePerThread() throws Exception
   {
      FndContext ctx = FndContext.getCurrentContext();
      assertSame(FndRemoteContext.class, ctx.getClass());
      assertSame(ctx, FndContext.getCurrentContext());
      final FndContext[] other = new FndContext[1];
      Thread t = new Thread(() -> other[0] = FndContext.getCurrentContext());
      t.start();
      t.join();
      assertNotSame(ctx, other[0]);
      FndContext mine = new FndRemoteContext();
      FndContext.setCurrentContext(mine);
      assertSame(mine, FndContext.getCurrentContext());
      FndContext.clearCurrentContext();
      FndContext fresh = FndContext.getCurrentContext();
      assertNotSame(mine, fresh);
      assertNotSame(ctx, fresh);
   }

   @Test
   public void errorMessagesAndFeedback()
   {
      FndContext ctx = FndContext.getCurrentContext();
      assertNull(ctx.getErrorMessage());
      assertEquals(FndContext.UNKNOWN, ctx.getStatus());
      ctx.setErrorMessage("N", "CAT", "first");
      ctx.setErrorMessage(new ParseException("BADX:Bad value &1", "7"));
      assertEquals("Bad value 7", ctx.getErrorMessage());
      assertEquals(IfsException.PARSE_ERROR, ctx.getErrorType());
      assertNull(ctx.getErrorExtraInfo());
      // the latest error replaces the earlier one
      assertEquals(1, countErrors(ctx));
      ctx.afterCall(FndContext.DONE);
      assertEquals(FndContext.DONE, ctx.getStatus());
      FndContext.addUserInfo("one");
      FndContext.addUserInfo(new FndTranslatableText("KEY:two &1"));
      FndRecord info = child(ctx.getSysContext(), "USER_INFO");
      assertEquals(2, info.getAttributeCount());
      assertEquals("one", info.getAttribute(0).toString());
      assertEquals("two &1", info.getAttribute(1).toString());
   }

   private static int countErrors(FndContext ctx)
   {
      int n = 0;
      for (Object r : ctx.records)
         if (((FndRecord) r).getName().equals(FndContext.ERROR))
            n++;
      return n;
   }

   @Test
   public void stackLinesOnlyForSystemExceptionsUnderShowStack()
   {
      FndContext ctx = FndContext.getCurrentContext();
      SystemException e = new SystemException(new IllegalStateException("why"), "SYS:Broken");
      ctx.setErrorMessage(e);
      assertNull(ctx.errormsg.getAttribute("STACKTRACE"));
      assertEquals("why", ctx.errormsg.getAttribute("CAUSE").toString());
      ctx.setShowStack(true);
      ctx.setErrorMessage(new ParseException("P:x"));
      assertNull(ctx.errormsg.getAttribute("STACKTRACE"));
      ctx.setErrorMessage(e);
      String stack = ctx.errormsg.getAttribute("STACKTRACE").toString();
      assertTrue(stack.startsWith("   at ifs.fnd.base.FndContextTest.stackLinesOnly"));
      assertEquals(e.getStackTrace().length, stack.split("\n").length);
      assertFalse(stack.endsWith("\n"));
   }

   @Test
   public void debugTextIsCollectedIntoTheContext()
   {
      FndContext ctx = FndContext.getCurrentContext();
      assertNull(ctx.getDebugOutput());
      ctx.setDebugAll(true);
      assertTrue(ctx.isdebugOn());
      assertTrue(FndContext.debugApplicationCode() && FndContext.debugDbAccess() && FndContext.debugCallSequence()
            && FndContext.debugSkeletonArguments() && FndContext.debugStubArguments());
      FndDebug.debug("order &1", "42");
      assertEquals("order 42\n", ctx.getDebugOutput());
      // one category off leaves debugging on; all off drops the DEBUG record
      ctx.setDebugDbAccess(false);
      assertFalse(FndContext.debugDbAccess());
      assertTrue(ctx.isdebugOn());
      ctx.setDebugAll(false);
      assertFalse(ctx.isdebugOn());
      assertNull(child(ctx.getSysContext(), "DEBUG"));
      assertFalse(FndDebug.isDebugOn());
      // a single category switches debugging on too
      ctx.setDebugCallSequence(true);
      assertTrue(FndDebug.isDebugCallSequenceOn());
      assertFalse(FndDebug.isDebugApplicationCodeOn());
   }

   @Test
   public void countersAndTaskId()
   {
      FndContext ctx = FndContext.getCurrentContext();
      FndDebug.increaseSqlStmtCounter(2);
      assertNull(child(ctx.getSysContext(), "COUNTERS"));
      ctx.setDebugAll(true);
      FndDebug.increaseSqlStmtCounter(2);
      FndDebug.increaseSqlStmtCounter(3);
      FndDebug.increaseSqlFetchCounter(1);
      FndDebug.increaseCorbaCallCounter(1);
      FndRecord counters = child(ctx.getSysContext(), "COUNTERS");
      assertEquals("5", counters.getAttribute("SQL_STATEMENT").toString());
      assertEquals("1", counters.getAttribute("SQL_FETCH").toString());
      assertEquals("0", counters.getAttribute("CORBA_CALL").toString());
      String id = FndContext.getTaskId();
      assertTrue(id.matches("[0-9A-F]{8}"));
      assertEquals(id, FndContext.getTaskId());
   }

   @Test
   public void debugContextDumpsNumberedItems()
   {
      FndContext ctx = FndContext.getCurrentContext();
      ctx.setDomain("D1");
      ctx.setRunAs("ME");
      ctx.setDebugApplicationCode(true);
      final StringBuilder out = new StringBuilder();
      LogMgr.getThreadLoggers().registerLoggerOutput(new LoggerOutput()
      {
         @Override
         public void put(String msg)
         {
            out.append(msg);
         }
      });
      FndContext.debugContext(LogMgr.getThreadLoggers().getApplicationLogger());
      assertEquals("   1:$FND_CONTEXT=\n"
            + "      1:$DOMAIN:TEXT = D1\n"
            + "      2:$RUN_AS:TEXT = ME\n"
            + "      3:$DEBUG=\n"
            + "         1:$OUTPUT:TEXT = \n"
            + "         2:$APPLICATION_CODE:BOOLEAN = TRUE\n", out.toString());
   }

   @Test
   public void settingsAreKeptInTheSystemContext() throws Exception
   {
      FndContext ctx = FndContext.getCurrentContext();
      assertTrue(ctx.isInteractiveMode());
      assertFalse(ctx.getShowStack());
      assertFalse(ctx.isSqlTraceOn());
      assertTrue(ctx.encodeBinaryValues());
      assertFalse(ctx.isEncryptionEnabled());
      assertEquals(FndContext.ALL, ctx.getSerializationMode());
      ctx.setInteractiveMode(false);
      ctx.setShowStack(true);
      ctx.setSqlTrace();
      ctx.setEncodeBinaryValues(false);
      ctx.setPlsqlDebugger("dbhost", 4000);
      ctx.setEncryptionEnabled(true);
      assertNull(ctx.setDomain("A"));
      assertEquals("A", ctx.setDomain("B"));
      ctx.setRunAs("U1");
      ctx.setRunAs(null);
      ctx.setSerializationMode(FndContext.DIFF);
      assertFalse(ctx.isInteractiveMode());
      assertTrue(ctx.getShowStack());
      assertTrue(ctx.isSqlTraceOn());
      assertFalse(ctx.encodeBinaryValues());
      assertEquals("dbhost:4000", ctx.getPlsqlDebugger());
      assertTrue(ctx.isEncryptionEnabled());
      assertEquals("U1", ctx.getRunAs());
      assertEquals(FndContext.DIFF, ctx.getSerializationMode());
      FndRecord sys = ctx.getSysContext();
      assertEquals("FALSE", sys.getAttribute("INTERACTIVE_MODE").toString());
      assertEquals("B", sys.getAttribute("DOMAIN").toString());
      try
      {
         ctx.setSerializationMode("SOME");
         fail("bad mode accepted");
      }
      catch (ParseException e)
      {
         assertEquals("SOME", ctx.getSerializationMode());
      }
      assertEquals(FndContext.SERVER, FndContext.getImplementationMode());
      assertSame(FndStorageType.STANDARD_STORAGE, FndContext.getStorageType());
      assertTrue(ctx.getSupportedCapabilities().isEmpty());
      assertNull(ctx.getCustomFieldProvider());
   }

   @Test
   public void settingsParsedFromAClient() throws Exception
   {
      FndContext ctx = FndContext.getCurrentContext();
      parseSys(ctx, text("CLIENT_ID", "C9") + text("CLIENT_TRACING", "TRUE") + text("CLIENT_STATISTICS", "FALSE")
            + text("REQUEST_ID", "R1") + text("GENERIC_ASPECTS", "a, b:INCLUDE, c:exclude"));
      assertEquals("C9", ctx.getClientId());
      assertTrue(ctx.isClientTracingOn());
      assertFalse(ctx.isClientStatisticsOn());
      assertEquals("R1", FndContext.getRequestId());
      assertFalse(ctx.areGenericAspectsDisabled());
      assertTrue(ctx.isGenericAspectEnabled("a") && ctx.isGenericAspectEnabled("b"));
      assertFalse(ctx.isGenericAspectEnabled("c"));
   }

   @Test
   public void languageAndLocale() throws Exception
   {
      FndContext ctx = FndContext.getCurrentContext();
      assertEquals("en", FndContext.getCurrentLanguage());
      FndContext.setCurrentLanguage("sv");
      assertEquals("sv", ctx.getLanguage());
      ctx.setLocale(new Locale("sr", "RS", "Latn"));
      assertEquals("sr-Latn-RS", ctx.getSysContext().getAttribute("LOCALE").toString());
      parseSys(ctx, text("LOCALE", "sv-SE"));
      assertEquals(new Locale("sv", "SE"), FndContext.getCurrentLocale());
      parseSys(ctx, text("LOCALE", "xx"));
      assertEquals(Locale.US, ctx.getLocale());
      FndRecord info = child(ctx.getSysContext(), "USER_INFO");
      assertEquals(1, info.getAttributeCount());
      assertEquals("The locale 'xx' is not valid. The default locale en-US is used instead.", info.getAttribute(0).toString());
      // the notice is given once a context
      parseSys(ctx, text("LOCALE", "en-XX"));
      assertEquals(Locale.US, ctx.getLocale());
      assertNull(child(ctx.getSysContext(), "USER_INFO"));
      assertEquals(1, info.getAttributeCount());
   }

   @Test
   public void dateAndTimeFormats() throws Exception
   {
      java.util.Date d = new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").parse("2026-03-04 05:06:07.089");
      assertEquals("2026-03-04", FndContext.getCurrentDateFormat().format(d));
      assertEquals("05.06.07", FndContext.getCurrentTimeFormat().format(d));
      assertEquals("2026-03-04-05.06.07", FndContext.getCurrentTimestampFormat().format(d));
      assertEquals("05:06:07", FndContext.getCurrentXMLTimeFormat().format(d));
      assertEquals("2026-03-04T05:06:07", FndContext.getCurrentXMLTimestampFormat().format(d));
      assertEquals("05:06:07.089", FndContext.getCurrentDebugTimeFormat().format(d));
   }

   @Test
   public void checkPropertiesRefuses()
   {
      FndContext ctx = FndContext.getCurrentContext();
      for (int round = 0; round < 2; round++)
      {
         try
         {
            ctx.checkProperties();
            fail("properties accepted");
         }
         catch (RuntimeException e)
         {
            // refused
         }
         FndContext.setProperty("any", "1");
      }
   }
}
