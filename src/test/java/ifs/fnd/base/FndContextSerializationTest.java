package ifs.fnd.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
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
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;

import org.junit.After;
import org.junit.Test;

/**
 * Job 9: a context formatted to the token stream and parsed back, and Java serialization.
 */
public class FndContextSerializationTest
{
   @After
   public void reset()
   {
      FndContext.clearCurrentContext();
      FndDebug.setDebugAll(false);
   }

   private static FndContext filled() throws Exception
   {
      FndContext ctx = FndContext.getCurrentContext();
      ctx.setDomain("SALES");
      ctx.setRunAs("ALAIN");
      ctx.setLocale(new java.util.Locale("sv", "SE"));
      ctx.setInteractiveMode(false);
      ctx.setDebugApplicationCode(true);
      FndContext.addUserInfo("hello");
      ctx.setErrorMessage("N", "CAT", "went wrong");
      ctx.afterCall(FndContext.DONE);
      return ctx;
   }

   private static void assertSameValues(FndContext c)
   {
      FndRecord sys = c.getSysContext();
      assertEquals("SALES", sys.getAttribute("DOMAIN").toString());
      assertEquals("ALAIN", c.getRunAs());
      assertEquals(new java.util.Locale("sv", "SE"), c.getLocale());
      assertFalse(c.isInteractiveMode());
      assertEquals("went wrong", c.getErrorMessage());
      assertEquals("CAT", c.getErrorType());
      assertEquals(FndContext.DONE, c.getStatus());
      FndRecord debug = null, info = null;
      for (FndAbstractRecord r : FndRecordInternals.getRecords(sys))
      {
         if (r.getName().equals("DEBUG"))
            debug = (FndRecord) r;
         else if (r.getName().equals("USER_INFO"))
            info = (FndRecord) r;
      }
      assertEquals("TRUE", debug.getAttribute("APPLICATION_CODE").toString());
      assertEquals("hello", info.getAttribute("msg").toString());
   }

   private static FndContext parse(byte[] data) throws ParseException
   {
      FndContext c = FndFramework.getFramework().newContext();
      c.parse(new FndByteArrayTokenReader(data));
      return c;
   }

   @Test
   public void contextRoundTripsAsTextAndBytes() throws Exception
   {
      FndContext ctx = filled();
      StringWriter text = new StringWriter();
      BufferedWriter w = new BufferedWriter(text);
      ctx.format(new FndTokenWriter(w));
      w.flush();
      FndContext fromText = FndFramework.getFramework().newContext();
      fromText.parse(new FndTokenReader(new BufferedReader(new StringReader(text.toString()))));
      assertSameValues(fromText);

      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      w = new BufferedWriter(new OutputStreamWriter(bytes, StandardCharsets.UTF_8));
      ctx.format(new FndTokenWriter(w));
      w.flush();
      assertSameValues(parse(bytes.toByteArray()));
   }

   @Test
   public void contextSurvivesJavaSerialization() throws Exception
   {
      FndContext ctx = filled();
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      try (ObjectOutputStream out = new ObjectOutputStream(bytes))
      {
         out.writeObject(ctx);
      }
      try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())))
      {
         assertSameValues((FndContext) in.readObject());
      }
   }

   @Test
   public void parseRulesForBodyTypeStatusAndMode() throws Exception
   {
      // a leading 25, repeated 27s, an untyped XML body type, and STATUS at the top and inside
      FndContext c = parse(("\u0019\u001b\u001b\u0018BODY_TYPE\u0015XML\u0018STATUS\u0017TEXT\u0015DONE"
            + "\u0018FND_CONTEXT\u0016X\u001b\u0018STATUS\u0017TEXT\u0015ERROR\u001a\u001a").getBytes(StandardCharsets.UTF_8));
      assertEquals(FndContext.ONLINE_CLIENT, c.getExternalBodyType());
      assertEquals("BUF", c.attributes.get(0).toString());
      assertEquals(FndContext.DONE, c.getStatus());
      assertTrue(c.getAppContext() != null);
      c = parse("\u001b\u0018FND_CONTEXT\u001b\u0018STATUS\u0017TEXT\u0015ERROR\u001a\u001a".getBytes(StandardCharsets.UTF_8));
      assertEquals(FndContext.ERROR, c.getStatus());
      try
      {
         parse("\u001b\u0018FND_CONTEXT\u001b\u0018SERIALIZATION_MODE\u0017TEXT\u0015SOME\u001a\u001a".getBytes(StandardCharsets.UTF_8));
         fail("bad serialization mode accepted");
      }
      catch (ParseException e)
      {
         assertEquals(IfsException.PARSE_ERROR, e.getType());
         assertTrue(e.getMessage().contains("SOME"));
      }
   }

   @Test
   public void truncatedOrUnterminatedStreamsAreRefused()
   {
      String[] bad = { "\u001b\u0018DOMAIN\u0017TEXT\u0015SAL",
                       "\u001b\u0018FND_CONTEXT\u001b\u0018DOMAIN\u0017TEXT\u0015SALES\u001a",
                       "\u001b\u0018DOMAIN\u0017NOTYPE\u0015X\u001a" };
      for (String s : bad)
      {
         try
         {
            parse(s.getBytes(StandardCharsets.UTF_8));
            fail("accepted: " + s);
         }
         catch (ParseException e)
         {
            assertEquals(IfsException.PARSE_ERROR, e.getType());
         }
      }
   }
}
