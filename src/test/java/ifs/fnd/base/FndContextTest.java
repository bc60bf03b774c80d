/*
 * Checks the per-thread context through its public API: one context per thread, error records and
 * status, debug flags and the thread log levels they set, counters and task id, the numbered debug
 * dump, settings set directly or parsed from a client, language and locale tags, date and time
 * formats, and the property check. Most tests fill the current context through setters and read
 * the result from getters or from the FND_CONTEXT record that getSysContext returns. The parseSys
 * and text helpers build the stream a client would send, so parsed values can be checked the same
 * way.
 */
package ifs.fnd.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import ifs.fnd.internal.FndRecordInternals;
import ifs.fnd.log.LogMgr;
import ifs.fnd.log.LoggerOutput;
import ifs.fnd.log.ThreadLoggers;
import ifs.fnd.record.FndAbstractRecord;
import ifs.fnd.record.FndRecord;
import ifs.fnd.record.FndStorageType;
import ifs.fnd.record.serialization.FndByteArrayTokenReader;
import ifs.fnd.remote.FndRemoteContext;

import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.junit.After;
import org.junit.Test;

/**
 * The per-thread context, errors, debugging, settings, locale, formats and the property check.
 */
public class FndContextTest
{
   /**
    * Clears the thread's context and all debugging after each test, so the next test starts from
    * defaults such as UNKNOWN status and debugging off.
    */
   @After
   public void reset()
   {
      FndContext.clearCurrentContext();
      FndDebug.setDebugAll(false);
   }

   /**
    * Returns the direct sub-record with the given name, or null; the tests use null to show that a
    * record such as DEBUG or COUNTERS was not made.
    */
   private static FndRecord child(FndRecord rec, String name)
   {
      for (FndAbstractRecord r : FndRecordInternals.getRecords(rec))
      {
         if (r.getName().equals(name))
            return (FndRecord) r;
      }
      return null;
   }

   /** Parses a context holding FND_CONTEXT with the given items into ctx. */
   private static void parseSys(FndContext ctx, String items) throws ParseException
   {
      // 27 opens each record body and 26 closes it, so the items land inside FND_CONTEXT, which
      // sits inside the top-level body.
      String s = "\u001b\u0018FND_CONTEXT\u001b" + items + "\u001a\u001a";
      ctx.parse(new FndByteArrayTokenReader(s.getBytes(StandardCharsets.UTF_8)));
   }

   /** A typed TEXT item; a null value is written as the null marker. */
   private static String text(String name, String value)
   {
      // Example: text("DOMAIN", "X") gives 24, DOMAIN, 23, TEXT, 21, X; a null value replaces the
      // 21 and the value with the single marker 20.
      return "\u0018" + name + "\u0017TEXT" + (value == null ? "\u0014" : "\u0015" + value);
   }

   @Test
   public void currentContextIsOnePerThread() throws Exception
   {
      FndContext ctx = FndContext.getCurrentContext();
      assertSame(FndRemoteContext.class, ctx.getClass());
      assertSame(ctx, FndContext.getCurrentContext());
      final FndContext[] other = new FndContext[1];
      // Another thread asking for the current context gets a context of its own.
      Thread t = new Thread(() -> other[0] = FndContext.getCurrentContext());
      t.start();
      t.join();
      assertNotSame(ctx, other[0]);
      FndContext mine = new FndRemoteContext();
      FndContext.setCurrentContext(mine);
      assertSame(mine, FndContext.getCurrentContext());
      // clearing also ends the cleared context's debugging on this thread
      mine.setDebugAll(true);
      // Debugging was switched on through the context being cleared; clearing must also turn it
      // off for the thread.
      FndContext.clearCurrentContext();
      assertFalse(FndDebug.isDebugOn());
      FndContext fresh = FndContext.getCurrentContext();
      // After clearing, the next call makes a new context instead of returning the one that was
      // set or the first one.
      assertNotSame(mine, fresh);
      assertNotSame(ctx, fresh);
   }

   @Test
   public void errorMessagesStatusAndFeedback()
   {
      FndContext ctx = FndContext.getCurrentContext();
      assertNull(ctx.getErrorMessage());
      assertEquals(FndContext.UNKNOWN, ctx.getStatus());
      ctx.setErrorMessage("N", "CAT", "first");
      assertEquals("first", ctx.getErrorMessage());
      assertEquals("CAT", ctx.getErrorType());
      // The text holds a key before the colon and &1 for the argument, so BADX becomes
      // TRANSLATIONID and the message reads "Bad value 7"; the type comes from the exception,
      // replacing the earlier CAT.
      ctx.setErrorMessage(new ParseException("BADX:Bad value &1", "7"));
      assertEquals("Bad value 7", ctx.getErrorMessage());
      assertEquals(IfsException.PARSE_ERROR, ctx.getErrorType());
      assertNull(ctx.getErrorExtraInfo());
      assertEquals("BADX", ctx.errormsg.getAttribute("TRANSLATIONID").toString());
      // the latest error replaces the earlier one
      int errors = 0;
      // records holds the context's sub-records, and the error record is named FndContext.ERROR.
      for (Object r : ctx.records)
      {
         if (((FndRecord) r).getName().equals(FndContext.ERROR))
            errors++;
      }
      assertEquals(1, errors);
      // afterCall sets STATUS to DONE; it goes first among the top-level attributes and is updated in place
      ctx.setBodyType("BUF");
      // Calling afterCall twice with different texts still leaves DONE, so the argument is not
      // taken as the status.
      ctx.afterCall("save");
      ctx.afterCall("load");
      assertEquals(FndContext.DONE, ctx.getStatus());
      // Two attributes, STATUS and BODY_TYPE: STATUS is placed before BODY_TYPE though set after
      // it, and the second afterCall added no copy.
      assertEquals(2, ctx.attributes.size());
      assertEquals("STATUS", ctx.attributes.get(0).getName());
      FndContext.addUserInfo("one");
      // As with exceptions, the key before the colon is dropped and only "two" is stored; messages
      // keep the order they were added in.
      FndContext.addUserInfo(new FndTranslatableText("KEY:two"));
      FndRecord info = child(ctx.getSysContext(), "USER_INFO");
      assertEquals(2, info.getAttributeCount());
      assertEquals("one", info.getAttribute(0).toString());
      assertEquals("two", info.getAttribute(1).toString());
   }

   @Test
   public void stackLinesOnlyForSystemExceptionsUnderShowStack()
   {
      FndContext ctx = FndContext.getCurrentContext();
      // An anonymous subclass, so that getExtraInfo returns a known text; the cause's message ends
      // up in CAUSE.
      SystemException e = new SystemException(new IllegalStateException("why"), "SYS:Broken")
      {
         @Override
         public String getExtraInfo()
         {
            return "EXTRA_ID: more";
         }
      };
      e.setStackTrace(new StackTraceElement[] { new StackTraceElement("a.B", "m", "B.java", 1),
                                                new StackTraceElement("a.C", "n", "C.java", 2) });
      ctx.setErrorMessage(e);
      // Without showStack no stack lines are stored, even for a SystemException.
      assertNull(ctx.errormsg.getAttribute("STACKTRACE"));
      assertEquals("why", ctx.errormsg.getAttribute("CAUSE").toString());
      assertEquals("EXTRA_ID: more", ctx.getErrorExtraInfo());
      // With extra info present, TRANSLATIONID is taken from the text before its colon and not
      // from the exception's own key SYS.
      assertEquals("EXTRA_ID", ctx.errormsg.getAttribute("TRANSLATIONID").toString());
      assertEquals(IfsException.SYSTEM_ERROR, ctx.getErrorType());
      ctx.setShowStack(true);
      ctx.setErrorMessage(new ParseException("P:x"));
      // With showStack on, a ParseException still gets no stack lines; only the SystemException
      // below does.
      assertNull(ctx.errormsg.getAttribute("STACKTRACE"));
      ctx.setErrorMessage(e);
      // Each frame becomes three spaces, "at" and the frame, and the lines are joined by newlines
      // with none after the last.
      assertEquals("   at a.B.m(B.java:1)\n   at a.C.n(C.java:2)", ctx.errormsg.getAttribute("STACKTRACE").toString());
   }

   /** Also the mended slip: setDebugAll(true) on a fresh context without FND_CONTEXT. */
   @Test
   public void debugTextIsCollectedIntoTheContext()
   {
      FndContext ctx = FndContext.getCurrentContext();
      assertNull(ctx.getDebugOutput());
      // setDebugAll(true) turns on all five categories at once.
      ctx.setDebugAll(true);
      assertTrue(FndContext.debugApplicationCode() && FndContext.debugDbAccess() && FndContext.debugCallSequence()
            && FndContext.debugSkeletonArguments() && FndContext.debugStubArguments());
      FndDebug.debug("order &1", "42");
      assertEquals("order 42\n", ctx.getDebugOutput());
      // one category off leaves debugging on; all off drops the DEBUG record
      ctx.setDebugDbAccess(false);
      assertFalse(FndContext.debugDbAccess());
      // isdebugOn stays true while any one category is still on.
      assertTrue(ctx.isdebugOn());
      ctx.setDebugAll(false);
      assertFalse(ctx.isdebugOn());
      // Turning all categories off removes the DEBUG record from FND_CONTEXT and also ends
      // debugging for the thread in FndDebug.
      assertNull(child(ctx.getSysContext(), "DEBUG"));
      assertFalse(FndDebug.isDebugOn());
      // a single category switches debugging on too
      ctx.setDebugCallSequence(true);
      assertTrue(FndDebug.isDebugCallSequenceOn());
      assertFalse(FndDebug.isDebugApplicationCodeOn());
   }

   @Test
   public void debugFlagsSetThreadLogLevels() throws Exception
   {
      FndContext ctx = FndContext.getCurrentContext();
      ThreadLoggers loggers = LogMgr.getThreadLoggers();
      // TRUE means TRACE for DB_ACCESS and DEBUG for the others
      ctx.setDebugDbAccess(true);
      assertEquals(3, loggers.getDatabaseLevel());
      assertEquals(-1, loggers.getApplicationLevel());
      ctx.setDebugAll(true);
      assertEquals(3, loggers.getDatabaseLevel());
      assertEquals(4, loggers.getResponseLevel());
      // a client may send a level name instead of TRUE
      parseSys(ctx, "\u0018DEBUG\u001b" + text("OUTPUT", "") + text("APPLICATION_CODE", "INFO") + "\u001a");
      assertEquals(2, loggers.getApplicationLevel());
      assertEquals(-1, loggers.getDatabaseLevel());
      // The flag's text is kept as it was parsed.
      assertEquals("INFO", ctx.getPlsqlDebugFlag("APPLICATION_CODE"));
   }

   @Test
   public void countersAndTaskId()
   {
      FndContext ctx = FndContext.getCurrentContext();
      FndDebug.increaseSqlStmtCounter(2);
      // With debugging off the counter call is ignored and no COUNTERS record is made.
      assertNull(child(ctx.getSysContext(), "COUNTERS"));
      ctx.setDebugAll(true);
      FndDebug.increaseSqlStmtCounter(2);
      FndDebug.increaseSqlStmtCounter(3);
      FndDebug.increaseSqlFetchCounter(1);
      FndDebug.increaseCorbaCallCounter(1);
      FndRecord counters = child(ctx.getSysContext(), "COUNTERS");
      // The statement counter adds up each amount: 2 then 3 gives 5; the 2 counted before
      // debugging was on is not included.
      assertEquals("5", counters.getAttribute("SQL_STATEMENT").toString());
      assertEquals("1", counters.getAttribute("SQL_FETCH").toString());
      assertEquals("0", counters.getAttribute("CORBA_CALL").toString());
      String id = FndContext.getTaskId();
      // Eight upper-case hex digits, the same for repeated calls on one context.
      assertTrue(id, id.matches("[0-9A-F]{8}"));
      assertEquals(id, FndContext.getTaskId());
      FndContext.clearCurrentContext();
      // Clearing the context gives the next one a new task id.
      assertNotEquals(id, FndContext.getTaskId());
   }

   /** Runs debugContext on the current context and returns what the logger wrote. */
   private static String dump()
   {
      final StringBuilder out = new StringBuilder();
      // Collects every message the thread's logger writes, so the dump can be compared as one
      // string.
      LogMgr.getThreadLoggers().registerLoggerOutput(new LoggerOutput()
      {
         @Override
         public void put(String msg)
         {
            out.append(msg);
         }
      });
      // debugContext is static and dumps the thread's current context.
      FndContext.debugContext(LogMgr.getThreadLoggers().getApplicationLogger());
      return out.toString();
   }

   /** Also the mended slip: attributes numbered 1, 2, 3..., sub-records after them. */
   @Test
   public void debugContextDumpsNumberedItems()
   {
      FndContext ctx = FndContext.getCurrentContext();
      // STATUS is set first, so it is item 1 of the top level.
      ctx.afterCall(FndContext.DONE);
      ctx.setDomain("D1");
      ctx.setRunAs("ME");
      ctx.setDebugApplicationCode(true);
      // Each nesting level is indented three more spaces and numbered again from 1; an attribute
      // shows $, name, type and value, a record shows $, name and "=" with its items below; OUTPUT
      // is empty because nothing was logged.
      assertEquals("   1:$STATUS:TEXT = DONE\n"
            + "   2:$FND_CONTEXT=\n"
            + "      1:$DOMAIN:TEXT = D1\n"
            + "      2:$RUN_AS:TEXT = ME\n"
            + "      3:$DEBUG=\n"
            + "         1:$OUTPUT:TEXT = \n"
            + "         2:$APPLICATION_CODE:BOOLEAN = TRUE\n", dump());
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
      // Generic aspects count as disabled until a client sends a GENERIC_ASPECTS list, as the next
      // test shows.
      assertTrue(ctx.areGenericAspectsDisabled());
      ctx.setInteractiveMode(false);
      ctx.setShowStack(true);
      ctx.setSqlTrace();
      ctx.setEncodeBinaryValues(false);
      ctx.setPlsqlDebugger("dbhost", 4000);
      ctx.setEncryptionEnabled(true);
      // setDomain returns the value it replaces, null on the first call.
      assertNull(ctx.setDomain("A"));
      assertEquals("A", ctx.setDomain("B"));
      ctx.setRunAs("U1");
      // A null run-as is ignored and U1 stays; a null serialization mode likewise keeps DIFF.
      ctx.setRunAs(null);
      ctx.setSerializationMode(FndContext.DIFF);
      ctx.setSerializationMode(null);
      assertFalse(ctx.isInteractiveMode());
      assertTrue(ctx.getShowStack());
      assertTrue(ctx.isSqlTraceOn());
      assertFalse(ctx.encodeBinaryValues());
      // Host and port are stored as one text joined by a colon.
      assertEquals("dbhost:4000", ctx.getPlsqlDebugger());
      assertTrue(ctx.isEncryptionEnabled());
      assertEquals("U1", ctx.getRunAs());
      assertEquals(FndContext.DIFF, ctx.getSerializationMode());
      FndRecord sys = ctx.getSysContext();
      // Boolean settings are stored in FND_CONTEXT as the texts TRUE and FALSE.
      assertEquals("FALSE", sys.getAttribute("INTERACTIVE_MODE").toString());
      assertEquals("B", sys.getAttribute("DOMAIN").toString());
      // flags switch back
      ctx.setInteractiveMode(true);
      ctx.setEncryptionEnabled(false);
      assertTrue(ctx.isInteractiveMode());
      assertFalse(ctx.isEncryptionEnabled());
      try
      {
         // The setter checks the mode as parse does and throws the same ParseException.
         ctx.setSerializationMode("SOME");
         fail("bad mode accepted");
      }
      catch (ParseException e)
      {
         assertEquals("Invalid serialization mode 'SOME'. Expected ALL or DIFF.", e.getMessage());
      }
      assertEquals(FndContext.SERVER, FndContext.getImplementationMode());
      assertSame(FndStorageType.STANDARD_STORAGE, FndContext.getStorageType());
      // The returned set is empty and cannot be changed by the caller.
      assertTrue(ctx.getSupportedCapabilities().isEmpty());
      try
      {
         ctx.getSupportedCapabilities().clear();
         fail("capabilities changed");
      }
      catch (UnsupportedOperationException e)
      {
         // cannot be modified
      }
   }

   @Test
   public void settingsParsedFromAClient() throws Exception
   {
      FndContext ctx = FndContext.getCurrentContext();
      parseSys(ctx, text("CLIENT_ID", "C9") + text("CLIENT_TRACING", "TRUE") + text("CLIENT_STATISTICS", "true")
            + text("REQUEST_ID", "R1") + text("INTERACTIVE_MODE", null) + text("ENCODE_BINARY_VALUE", null)
            + text("GENERIC_ASPECTS", "a, b:INCLUDE, c:exclude"));
      assertEquals("C9", ctx.getClientId());
      assertTrue(ctx.isClientTracingOn());
      // only the exact text TRUE is true; a null flag keeps its default
      assertFalse(ctx.isClientStatisticsOn());
      assertTrue(ctx.isInteractiveMode());
      assertTrue(ctx.encodeBinaryValues());
      // The request id is read statically from the current context.
      assertEquals("R1", FndContext.getRequestId());
      assertFalse(ctx.areGenericAspectsDisabled());
      // Sending a list enables generic aspects; entries are split at commas with spaces allowed, a
      // bare name or one marked INCLUDE is enabled, and c, marked exclude, is not.
      assertTrue(ctx.isGenericAspectEnabled("a") && ctx.isGenericAspectEnabled("b"));
      assertFalse(ctx.isGenericAspectEnabled("c"));
   }

   @Test
   public void languageAndLocaleTag()
   {
      FndContext ctx = FndContext.getCurrentContext();
      assertEquals("en", FndContext.getCurrentLanguage());
      FndContext.setCurrentLanguage("sv");
      assertEquals("sv", ctx.getLanguage());
      // An empty language falls back to en.
      FndContext.setCurrentLanguage("");
      assertEquals("en", ctx.getLanguage());
      FndContext.setCurrentLocale(new Locale("sv", "SE"));
      assertEquals("sv-SE", ctx.getSysContext().getAttribute("LOCALE").toString());
      ctx.setLocale(new Locale("sr", "RS", "Latn"));
      // The script goes between language and country: sr, Latn, RS.
      assertEquals("sr-Latn-RS", ctx.getSysContext().getAttribute("LOCALE").toString());
      ctx.setLocale(null);
      // A null locale is stored as en-US.
      assertEquals("en-US", ctx.getSysContext().getAttribute("LOCALE").toString());
   }

   @Test
   public void parsedLocaleIsCheckedAndAnInvalidOneNoticedOnce() throws Exception
   {
      FndContext ctx = FndContext.getCurrentContext();
      parseSys(ctx, text("LOCALE", "sv-SE"));
      assertEquals(new Locale("sv", "SE"), FndContext.getCurrentLocale());
      parseSys(ctx, text("LOCALE", "sr-Latn-RS"));
      assertEquals(new Locale("sr", "RS", "Latn"), ctx.getLocale());
      // An empty LOCALE leaves the previous locale in place.
      parseSys(ctx, text("LOCALE", ""));
      assertEquals(new Locale("sr", "RS", "Latn"), ctx.getLocale());
      // An invalid tag sets Locale.US and adds one notice to USER_INFO.
      parseSys(ctx, text("LOCALE", "xx"));
      assertEquals(Locale.US, ctx.getLocale());
      FndRecord info = child(ctx.getSysContext(), "USER_INFO");
      assertEquals(1, info.getAttributeCount());
      assertEquals("The locale 'xx' is not valid. The default locale en-US is used instead.", info.getAttribute(0).toString());
      // no second notice, wherever the context would put it
      parseSys(ctx, text("LOCALE", "xx"));
      assertEquals(Locale.US, ctx.getLocale());
      FndRecord now = child(ctx.getSysContext(), "USER_INFO");
      // The sum counts notices in the first USER_INFO record and in any new one, so it is 1 only
      // when the repeat added none.
      assertEquals(1, info.getAttributeCount() + (now == null || now == info ? 0 : now.getAttributeCount()));
      // each way a tag is refused, and case does not matter
      String[][] bad = { { "en", "'en' is not a valid RFC 3066 language tag." },
                         { "xx-SE", "'xx' is not a valid ISO 639 language code." },
                         { "en-XX", "'XX' is not a valid ISO 3166 country code." } };
      for (String[] b : bad)
      {
         try
         {
            // Each tag fails a different check: en has no country part, xx is no ISO 639 language
            // and XX no ISO 3166 country.
            FndContext.parseRfc3066String(b[0]);
            fail("accepted " + b[0]);
         }
         catch (ParseException e)
         {
            assertEquals(b[1], e.getMessage());
         }
      }
      // Case is normalized: SV-se gives language sv and country SE.
      assertEquals(new Locale("sv", "SE"), FndContext.parseRfc3066String("SV-se"));
   }

   @Test
   public void dateAndTimeFormatsDoNotFollowTheDefaultLocale() throws Exception
   {
      Date d = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US).parse("2026-03-04 05:06:07.089");
      Locale old = Locale.getDefault();
      // a default locale with another calendar (Buddhist years)
      Locale.setDefault(new Locale("th", "TH"));
      try
      {
         // Dates use dashes, times use dots, and the timestamp joins the two with a dash; the XML
         // forms use colons and T.
         assertEquals("2026-03-04", FndContext.getCurrentDateFormat().format(d));
         assertEquals("05.06.07", FndContext.getCurrentTimeFormat().format(d));
         assertEquals("2026-03-04-05.06.07", FndContext.getCurrentTimestampFormat().format(d));
         assertEquals("05:06:07", FndContext.getCurrentXMLTimeFormat().format(d));
         assertEquals("2026-03-04T05:06:07", FndContext.getCurrentXMLTimestampFormat().format(d));
         // Only the debug time format shows milliseconds, here 089.
         assertEquals("05:06:07.089", FndContext.getCurrentDebugTimeFormat().format(d));
      }
      finally
      {
         Locale.setDefault(old);
      }
   }

   /** The check stays in force: it refuses with no properties and with any that are set. */
   @Test
   public void checkPropertiesRefuses()
   {
      FndContext ctx = FndContext.getCurrentContext();
      // Round 0 runs with no properties set, rounds 1 and 2 with one and two set, and each round
      // must be refused.
      for (int round = 0; round < 3; round++)
      {
         try
         {
            ctx.checkProperties();
            fail("properties accepted in round " + round);
         }
         catch (RuntimeException e)
         {
            // refused
         }
         // setProperty is static, so each round adds to what the next round checks.
         FndContext.setProperty("any" + round, "1");
      }
   }
}
