/*
 * Checks that a context filled through its public setters keeps its values when formatted to the
 * delimiter token stream and parsed back, both from decoded text and from raw UTF-8 bytes, and
 * when sent through Java object serialization. Other tests feed hand-built streams to parse, to
 * pin down its rules on status, body type, record replacement and serialization mode, and its
 * refusal of truncated, unterminated or badly typed input. In these streams 27 opens a record
 * body, 26 closes it, 24 starts an item name, 23 a type and 21 a value.
 */
package ifs.fnd.base;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;

import ifs.fnd.internal.FndRecordInternals;
import ifs.fnd.record.FndAbstractRecord;
import ifs.fnd.record.FndRecord;
import ifs.fnd.record.serialization.FndByteArrayTokenReader;
import ifs.fnd.record.serialization.FndTokenReader;
import ifs.fnd.record.serialization.FndTokenWriter;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStreamWriter;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Locale;

import org.junit.After;
import org.junit.Test;

/**
 * A context formatted to the token stream and parsed back, and Java serialization.
 */
public class FndContextSerializationTest
{
   /**
    * Runs after each test because contexts and debugging are kept per thread; without it, a
    * context filled by one test would still be current in the next.
    */
   @After
   public void reset()
   {
      FndContext.clearCurrentContext();
      FndDebug.setDebugAll(false);
   }

   /** The current context, filled as a caller fills it. */
   private static FndContext filled() throws Exception
   {
      // Fills the thread's current context rather than a new one, because FndDebug.debug and
      // FndContext.addUserInfo are static and write to the current context.
      FndContext ctx = FndContext.getCurrentContext();
      ctx.setDomain("SALES");
      // The non-ASCII name checks that the byte reader and the text reader both decode a two-byte
      // UTF-8 character.
      ctx.setRunAs("\u00c5sa");
      ctx.setLocale(new Locale("sv", "SE"));
      ctx.setInteractiveMode(false);
      ctx.setDebugApplicationCode(true);
      // Output is collected only because application-code debugging was switched on just before;
      // &1 takes 42, giving the line "order 42\n".
      FndDebug.debug("order &1", "42");
      FndContext.addUserInfo("hello");
      ctx.setErrorMessage("N", "CAT", "went wrong");
      // afterCall sets the top-level STATUS to DONE, which assertSameValues expects back.
      ctx.afterCall(FndContext.DONE);
      return ctx;
   }

   /**
    * Finds a direct sub-record by name, or returns null when there is none.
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

   /**
    * Each expected value matches one setter in filled, so a value dropped by format, parse or Java
    * serialization fails here.
    */
   private static void assertSameValues(FndContext c)
   {
      FndRecord sys = c.getSysContext();
      assertEquals("SALES", sys.getAttribute("DOMAIN").toString());
      assertEquals("\u00c5sa", c.getRunAs());
      assertEquals(new Locale("sv", "SE"), c.getLocale());
      assertFalse(c.isInteractiveMode());
      assertEquals("went wrong", c.getErrorMessage());
      assertEquals("CAT", c.getErrorType());
      assertEquals(FndContext.DONE, c.getStatus());
      FndRecord debug = child(sys, "DEBUG");
      assertEquals("order 42\n", debug.getAttribute("OUTPUT").toString());
      assertEquals("TRUE", debug.getAttribute("APPLICATION_CODE").toString());
      assertEquals("hello", child(sys, "USER_INFO").getAttribute("msg").toString());
   }

   /**
    * Formats through a UTF-8 writer; the flush is needed because BufferedWriter holds text until
    * then, and the byte array could otherwise be empty or cut short.
    */
   private static byte[] format(FndContext ctx) throws Exception
   {
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      BufferedWriter w = new BufferedWriter(new OutputStreamWriter(bytes, StandardCharsets.UTF_8));
      ctx.format(new FndTokenWriter(w));
      w.flush();
      return bytes.toByteArray();
   }

   private static FndContext parse(String s) throws ParseException
   {
      // The context comes from the framework, not from the thread, so the thread's current context
      // is not touched.
      FndContext c = FndFramework.getFramework().newContext();
      c.parse(new FndByteArrayTokenReader(s.getBytes(StandardCharsets.UTF_8)));
      return c;
   }

   private static FndContext javaRoundTrip(FndContext ctx) throws Exception
   {
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      try (ObjectOutputStream out = new ObjectOutputStream(bytes))
      {
         out.writeObject(ctx);
      }
      try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())))
      {
         return (FndContext) in.readObject();
      }
   }

   @Test
   public void contextRoundTripsAsTextAndBytes() throws Exception
   {
      byte[] data = format(filled());
      // Clearing makes the next getCurrentContext return a fresh context, so the values asserted
      // below can only come from the parsed stream.
      FndContext.clearCurrentContext();
      FndContext fromText = FndContext.getCurrentContext();
      String text = new String(data, StandardCharsets.UTF_8);
      // This path decodes the bytes to a String and reads characters; the path below reads the
      // same bytes directly.
      fromText.parse(new FndTokenReader(new BufferedReader(new StringReader(text))));
      assertSameValues(fromText);
      FndContext.clearCurrentContext();
      FndContext fromBytes = FndContext.getCurrentContext();
      fromBytes.parse(new FndByteArrayTokenReader(data));
      assertSameValues(fromBytes);
   }

   @Test
   public void contextSurvivesJavaSerialization() throws Exception
   {
      FndContext ctx = filled();
      // The security bytes are not part of the token-stream checks; here they must come through
      // Java serialization unchanged.
      ctx.fndSecurityData = new byte[] { 1, 2, 3 };
      FndContext copy = javaRoundTrip(ctx);
      assertSameValues(copy);
      assertArrayEquals(new byte[] { 1, 2, 3 }, copy.fndSecurityData);
   }

   @Test
   public void parseRulesForBodyTypeStatusAndRecords() throws Exception
   {
      // a leading 25, repeated 27s, an untyped XML body type, STATUS at the top and inside, a token
      // before a record
      FndContext c = parse("\u0019\u001b\u001b\u0018BODY_TYPE\u0015XML\u0018STATUS\u0017TEXT\u0015DONE"
            + "\u0018FND_CONTEXT\u0016X\u001b\u0018STATUS\u0017TEXT\u0015ERROR\u001a\u001a");
      assertEquals(FndContext.ONLINE_CLIENT, c.getExternalBodyType());
      // The stream has a top-level STATUS of DONE and one of ERROR inside FND_CONTEXT; getStatus
      // gives the top-level one.
      assertEquals(FndContext.DONE, c.getStatus());
      // the body type is sent on as BUF, and an APP_CONTEXT is always made
      assertEquals("\u001b\u0018BODY_TYPE\u0017UNKNOWN\u0015BUF\u0018STATUS\u0017TEXT\u0015DONE"
            + "\u0018FND_CONTEXT\u001b\u0018STATUS\u0017TEXT\u0015ERROR\u001a\u0018APP_CONTEXT\u001b\u001a\u001a",
            new String(format(c), StandardCharsets.UTF_8));
      // With only the STATUS inside FND_CONTEXT, getStatus falls back to it; with an empty body it
      // gives UNKNOWN.
      c = parse("\u001b\u0018FND_CONTEXT\u001b\u0018STATUS\u0017TEXT\u0015ERROR\u001a\u001a");
      assertEquals(FndContext.ERROR, c.getStatus());
      assertEquals(FndContext.UNKNOWN, parse("\u001b\u001a").getStatus());
      // a parsed record replaces the one of the same name, also one made before
      c.setDomain("OLD");
      c.parse(new FndByteArrayTokenReader("\u001b\u0018FND_CONTEXT\u001b\u0018DOMAIN\u0017TEXT\u0015NEW\u001a\u0018APP_CONTEXT\u001b\u0018K\u0015V\u001a\u001a".getBytes(StandardCharsets.UTF_8)));
      // Two records, FND_CONTEXT and APP_CONTEXT: the parsed FND_CONTEXT took the place of the one
      // setDomain had made instead of being added beside it.
      assertEquals(2, c.records.size());
      // setDomain returns the value it replaces, so this reads the parsed NEW and not the earlier
      // OLD.
      assertEquals("NEW", c.setDomain("X"));
      assertEquals("V", c.getAppContext().getAttributeValue("K"));
   }

   @Test
   public void serializationModeIsCheckedOnParse() throws Exception
   {
      assertEquals(FndContext.DIFF, parse("\u001b\u0018FND_CONTEXT\u001b\u0018SERIALIZATION_MODE\u0017TEXT\u0015DIFF\u001a\u001a").getSerializationMode());
      try
      {
         parse("\u001b\u0018FND_CONTEXT\u001b\u0018SERIALIZATION_MODE\u0017TEXT\u0015SOME\u001a\u001a");
         fail("bad serialization mode accepted");
      }
      catch (ParseException e)
      {
         assertEquals(IfsException.PARSE_ERROR, e.getType());
         assertEquals("Invalid serialization mode 'SOME'. Expected ALL or DIFF.", e.getMessage());
      }
   }

   @Test
   public void truncatedOrUnterminatedStreamsAreRefused() throws Exception
   {
      byte[] data = format(filled());
      FndContext.clearCurrentContext();
      // every cut of a whole context, read as bytes and as text
      for (int n = 0; n < data.length; n++)
      {
         // n runs from 0, the empty input, to one byte short of the full stream, so every proper
         // prefix is tried and the whole stream never is.
         byte[] cut = Arrays.copyOf(data, n);
         // how 0 reads the cut bytes directly and how 1 decodes them to text first; a cut inside
         // the two-byte character decodes to a replacement character, and that input must be
         // refused too.
         for (int how = 0; how < 2; how++)
         {
            FndContext c = FndFramework.getFramework().newContext();
            try
            {
               if (how == 0)
                  c.parse(new FndByteArrayTokenReader(cut));
               else
                  c.parse(new FndTokenReader(new BufferedReader(new StringReader(new String(cut, StandardCharsets.UTF_8)))));
               fail("accepted a cut at " + n);
            }
            catch (ParseException e)
            {
               // Wherever the cut falls, in a token, a name or before a closing delimiter, the
               // failure is reported as a PARSE_ERROR.
               assertEquals(IfsException.PARSE_ERROR, e.getType());
            }
         }
      }
      try
      {
         parse("\u001b\u0018FND_CONTEXT\u001b\u0018DOMAIN\u0017TEXT\u0015SALES\u001a");
         fail("accepted a missing end marker");
      }
      catch (ParseException e)
      {
         // Only the outer closing 26 is missing, so the reader reaches end of stream while
         // expecting a delimiter; the message is shown without its code prefix before the colon.
         assertEquals("Expecting delimiter but found end-of-stream", e.getMessage());
      }
      try
      {
         // NOTYPE is not a known type name, so parsing the item fails.
         parse("\u001b\u0018DOMAIN\u0017NOTYPE\u0015X\u001a");
         fail("accepted an unknown type");
      }
      catch (ParseException e)
      {
         assertEquals(IfsException.PARSE_ERROR, e.getType());
      }
   }
}
