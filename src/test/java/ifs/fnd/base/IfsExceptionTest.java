/*
 * Checks IfsException and its subclasses: how messages drop their translation key and fill &n
 * placeholders, how getTranslationID picks a key from the extra info or the message, and how error
 * and runtimeError pass on or convert exceptions. Probe sets the extra info per instance, thrown
 * captures whatever error or runtimeError throws, and assertCoded checks the coded Error that
 * other exceptions end in.
 */
package ifs.fnd.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import ifs.fnd.record.serialization.FndUtil;

import java.io.IOException;
import java.util.regex.Pattern;

import org.junit.Test;

/**
 * Messages, translation ids and error handling of the IfsException family.
 */
public class IfsExceptionTest
{
   /**
    * Its extra info is set per instance, so both sources of the translation id can be varied.
    */
   private static class Probe extends IfsException
   {
      private final String extra;

      Probe(String msg, String extra)
      {
         super(UNKNOWN, msg);
         this.extra = extra;
      }

      @Override
      public String getExtraInfo()
      {
         return extra;
      }
   }

   private static String id(String msg, String extra)
   {
      return new Probe(msg, extra).getTranslationID();
   }

   private static Throwable thrown(int pos, Exception e, boolean runtime)
   {
      try
      {
         if (runtime)
            IfsException.runtimeError(pos, e);
         else
            IfsException.error(pos, e);
      }
      catch (Throwable t)
      {
         return t;
      }
      // Reached only if neither method threw, which these tests treat as a failure.
      throw new AssertionError("nothing thrown");
   }

   private static void assertCoded(Throwable t, String code)
   {
      // The coded Error is a plain java.lang.Error whose message ends in the code and a number in
      // parentheses, and whose stack trace is empty.
      assertSame(Error.class, t.getClass());
      String msg = "Corrupted or missing framework library detected. Contact IFS. Error code: " + code + " (";
      assertTrue(t.getMessage(), Pattern.matches(Pattern.quote(msg) + "\\d+\\)", t.getMessage()));
      assertEquals(0, t.getStackTrace().length);
   }

   @Test
   public void messagesAreTranslatedWithArguments()
   {
      // The text before ": " is the translation key and is dropped; &1 and &2 take the arguments
      // in order.
      ParseException p = new ParseException("BADVAL: Value &1 is not in &2", "7", "list");
      assertEquals("Value 7 is not in list", p.getMessage());
      assertEquals(IfsException.PARSE_ERROR, p.getType());
      String[] ten = {"a", "b", "c", "d", "e", "f", "g", "h", "i", "j"};
      // &10 takes the tenth argument rather than &1 followed by 0, giving "a-j".
      assertEquals("a-j", new SystemException("K:&1-&10", ten).getMessage());
      // A message without a key prefix is used as it stands.
      assertEquals("plain x", new SystemException("plain &1", "x").getMessage());
      SystemException s = new SystemException(new FndTranslatableText("TXT: Hi &1"), "you");
      assertEquals("Hi you", s.getMessage());
      assertEquals(IfsException.SYSTEM_ERROR, s.getType());
   }

   @Test
   public void translationIdFromExtraInfoOrMessage()
   {
      // The id is the upper-case key before the first colon; an ORA- error number in front is
      // skipped, and the key after it is taken.
      assertEquals("MY_KEY_1", id("MY_KEY_1: text", null));
      assertEquals("Module.Key", id("ORA-20110: Module.Key: text", null));
      // A lower-case prefix or a null message gives an empty id.
      assertEquals("", id("lower: text", null));
      assertEquals("", id(null, null));
      // A key in the extra info wins; extra info without one falls back to the message's key.
      assertEquals("EXTRA", id("MSG: text", "EXTRA: info"));
      assertEquals("MSG", id("MSG: text", "no id"));
   }

   @Test
   public void errorRethrowsOrEndsInCodedError()
   {
      RuntimeException re = new IllegalStateException("r");
      ParseException pe = new ParseException("P: p");
      // Runtime exceptions and IfsExceptions are rethrown as they are, also when they are the
      // cause of a wrapping exception.
      assertSame(re, thrown(7, re, false));
      assertSame(pe, thrown(7, pe, false));
      assertSame(re, thrown(7, new Exception("w", re), false));
      assertSame(pe, thrown(7, new Exception("w", pe), false));
      IOException io = new IOException("io");
      // Other exceptions end in a coded Error: the position, then "x" and the error code of each
      // exception down the cause chain. For the wrapper below that is "7x", the wrapper's code,
      // "x" and the IOException's code.
      assertCoded(thrown(7, io, false), "7x" + FndUtil.getErrorCode(io));
      Exception w = new Exception("w", io);
      assertCoded(thrown(7, w, false), "7x" + FndUtil.getErrorCode(w) + "x" + FndUtil.getErrorCode(io));
   }

   @Test
   public void runtimeErrorWrapsIfsExceptions()
   {
      ParseException pe = new ParseException("P: p");
      // runtimeError wraps an IfsException in a plain RuntimeException that has it as cause and no
      // stack trace of its own.
      Throwable t = thrown(3, pe, true);
      assertSame(RuntimeException.class, t.getClass());
      assertSame(pe, t.getCause());
      assertEquals(0, t.getStackTrace().length);
      RuntimeException re = new IllegalStateException("r");
      assertSame(re, thrown(3, re, true));
      IOException io = new IOException("io");
      assertCoded(thrown(3, io, true), "3x" + FndUtil.getErrorCode(io));
   }
}
