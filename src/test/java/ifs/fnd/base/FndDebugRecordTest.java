/*
 * Checks the text FndDebug builds for records: formatDebugRecord, formatDebugArrayRecord and
 * formatDebugQueryRecord are each compared line for line with expected text. The debug methods are
 * checked to write that same text to the current context's debug output. Records are put together
 * with add, order lines come from orderLines with their expected text from orderLinesText, and
 * lines joins the expected lines. FndDebug switches, indent and log, and the thread's context,
 * outlive a single test, so reset clears them before and after each one.
 */
package ifs.fnd.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import ifs.fnd.internal.FndAttributeInternals;
import ifs.fnd.internal.FndRecordInternals;
import ifs.fnd.record.FndAbstractAggregate;
import ifs.fnd.record.FndAbstractRecord;
import ifs.fnd.record.FndAlpha;
import ifs.fnd.record.FndArray;
import ifs.fnd.record.FndAttribute;
import ifs.fnd.record.FndAttributeType;
import ifs.fnd.record.FndBinary;
import ifs.fnd.record.FndBoolean;
import ifs.fnd.record.FndCompoundReference;
import ifs.fnd.record.FndCondition;
import ifs.fnd.record.FndDetailCondition;
import ifs.fnd.record.FndQueryRecord;
import ifs.fnd.record.FndRecord;
import ifs.fnd.record.FndSimpleArray;
import ifs.fnd.record.FndSimpleCondition;
import ifs.fnd.record.FndText;

import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * The debug text of records, conditions, arrays and references.
 */
public class FndDebugRecordTest
{
   /**
    * Runs both before and after each test, so a switch or indent left by a failing test can't
    * change the text another test expects. It also drops the context that has debug-all set.
    */
   @Before
   @After
   public void reset()
   {
      FndDebug.setDebugAll(false);
      FndDebug.resetDebugIndent();
      FndDebug.setLog(false);
      FndContext.clearCurrentContext();
   }

   /** Adds attributes, and other records as child records. */
   private static <R extends FndAbstractRecord> R add(R record, Object... items)
   {
      for (Object item : items)
      {
         // Items that are not attributes, such as the conditions, go in through addRecord; any
         // other type fails the cast.
         if (item instanceof FndAttribute)
            FndRecordInternals.add(record, (FndAttribute) item);
         else
            FndRecordInternals.addRecord(record, (FndAbstractRecord) item);
      }
      // Returns the record it was given, typed as passed, so calls can nest and a condition built
      // with add stays an FndSimpleCondition.
      return record;
   }

   private static String lines(String... lines)
   {
      // The trailing newline makes every expected line end in "\n"; an empty argument yields a
      // blank line, as after the nested detail condition.
      return String.join("\n", lines) + "\n";
   }

   private static FndArray orderLines()
   {
      // The array is loaded with two ORDER_LINE records whose LINE_NO is 1 and 2, so it exists
      // with two elements; an FndArray that is never loaded prints as Non_Existent instead.
      FndArray lines = new FndArray("LINES", "ORDER_LINE");
      FndAttributeInternals.load(lines, Arrays.asList(add(new FndRecord("ORDER_LINE"), new FndText("LINE_NO", "1")),
                                                      add(new FndRecord("ORDER_LINE"), new FndText("LINE_NO", "2"))));
      return lines;
   }

   private static String orderLinesText(String parent, String array)
   {
      // Each element line gives its position, its view, and the parent view and array it belongs
      // to, at a six-space indent. For parent ORDER and array LINES the first line is "
      // 1:ORDER_LINE (Fnd_View)  element of ORDER.LINES ", and the trailing space is part of the
      // expected text.
      return lines("      1:ORDER_LINE (Fnd_View)  element of " + parent + "." + array + " ",
                   "         LINE_NO (TEXT) = 1",
                   "      2:ORDER_LINE (Fnd_View)  element of " + parent + "." + array + " ",
                   "         LINE_NO (TEXT) = 2");
   }

   @Test
   public void formatsRecordWithEveryKindOfContent() throws Exception
   {
      // Byte i holds i*13, giving 00, 0D, 1A, 27 and so on; the expected text shows only the first
      // 16 bytes in hex, then "..." and the full count of 20.
      byte[] pic = new byte[20];
      for (int i = 0; i < pic.length; i++)
         pic[i] = (byte) (i * 13);
      FndText no = new FndText("ORDER_NO", "1001");
      FndAlpha status = new FndAlpha("STATUS", "OPEN");
      // Marked encrypted, so its plain value must not appear in the text.
      FndText secret = new FndText("SECRET", "hush");
      secret.getMeta().setEncrypted(true);
      FndText customer = new FndText("CUSTOMER_NO", "C7");
      // Placing CUSTOMER_NO inside a CUSTOMER record makes the parent key show it as
      // CUSTOMER.CUSTOMER_NO, while ORDER_NO and STATUS, owned by ORDER, are shown bare.
      add(new FndRecord("CUSTOMER"), customer);
      // Added out of order: the text lists simple attributes, then aggregates, then arrays, each by name.
      FndRecord order = add(new FndRecord("ORDER"), orderLines(),
         new FndAbstractAggregate("DELIVERY", add(new FndRecord("ADDRESS"), new FndText("CITY", "Lund"))) {},
         new FndSimpleArray("TAGS", FndSimpleArray.STRING, new String[] {"x", null}), secret,
         new FndBinary("PIC", pic), FndAttributeInternals.newAttribute(FndAttributeType.ENUMERATION, "STATE", "Released"),
         new FndBoolean("PAID", Boolean.TRUE), status, no,
         new FndSimpleCondition("STATUS", "=", "OPEN"),
         new FndCondition(new FndSimpleCondition("A", "=", "1"), "OR", new FndSimpleCondition("B", "<", "2")),
         new FndDetailCondition("EXISTS", add(new FndRecord("ORDER_LINE"), new FndSimpleCondition("QTY", ">", "5"))));
      // ORDER_NO is both a reference and the primary key, which gives the header identity=1001 and
      // marks ORDER_PK with Primary_Key.
      FndCompoundReference pk = new FndCompoundReference("ORDER_PK", no);
      order.addCompoundReference(pk);
      order.addCompoundReference(new FndCompoundReference("STATUS_REF", status));
      order.setPrimaryKey(pk);
      // The parent key is not added with addCompoundReference, so "References (2)" counts only
      // ORDER_PK and STATUS_REF, and CUSTOMER_REF is listed after them with Parent_Key.
      order.setParentKey(new FndCompoundReference("CUSTOMER_REF", customer));

      String text = FndDebug.formatDebugRecord(order);
      // Checked on the raw text, before the replacement below could hide the plain value.
      assertFalse(text.contains("hush"));
      // Conditions come right after the header, before any attribute. The detail condition prints
      // its nested record and condition one level deeper and ends with a blank line. The regex
      // swaps the encrypted value for a fixed marker, so the comparison does not depend on how
      // that value is printed.
      assertEquals(lines("ORDER (Fnd_View)   identity=1001",
                         "CONDITION:(STATUS = OPEN)",
                         "CONDITION:((A = 1) OR (B < 2))",
                         "CONDITION:EXISTS",
                         "   ORDER_LINE (Fnd_View)  ",
                         "   CONDITION:(QTY > 5)",
                         "",
                         "   ORDER_NO (TEXT) = 1001",
                         "   PAID (BOOLEAN) = TRUE",
                         "   PIC (BINARY) = 16#000D1A2734414E5B6875828F9CA9B6C3...# (20 bytes)",
                         "   SECRET (TEXT) = <encrypted>",
                         "   STATE (ENUMERATION) = Released",
                         "   STATUS (ALPHA) = OPEN",
                         "   SimpleArray of String TAGS = {x, null} (2 elements)",
                         "   DELIVERY (AGGREGATE):",
                         "      ADDRESS (Fnd_View)  ",
                         "         CITY (TEXT) = Lund",
                         "   LINES (ARRAY) (2 elements):")
                   + orderLinesText("ORDER", "LINES")
                   + lines("   References (2):",
                           "      ORDER_PK (ORDER_NO) Primary_Key",
                           "      STATUS_REF (STATUS)",
                           "      CUSTOMER_REF (CUSTOMER.CUSTOMER_NO) Parent_Key"),
                   text.replaceFirst("(SECRET \\(TEXT\\) = )[A-Za-z0-9+/=]+\n", "$1<encrypted>\n"));
   }

   @Test
   public void formatsSimpleConditionOperators()
   {
      // Built without values. The operand attributes added to it are printed by name with a ":"
      // prefix, as is AMOUNT itself, while the form built with 1 and 9 prints them bare.
      FndSimpleCondition between = add(new FndSimpleCondition("AMOUNT", "BETWEEN"),
         new FndText("OPERAND", "MIN_AMOUNT"), new FndText("OPERAND2", "MAX_AMOUNT"));
      FndRecord r = add(new FndRecord("R"),
         new FndSimpleCondition("STATUS", "IN", null, "A", null),
         new FndSimpleCondition("NAME", "LIKE", "x%", "\\"),
         new FndSimpleCondition("NAME", "LIKE", "y%"),
         between,
         new FndSimpleCondition("AMOUNT", "BETWEEN", "1", "9"),
         add(new FndSimpleCondition("A", "<"), new FndText("OPERAND", "B")),
         new FndSimpleCondition("A", "=", (String) null));
      // An IN list prints its values in brackets, a leading null as an empty entry and a trailing
      // one as "null". A LIKE with an escape quotes the pattern and adds the escape in brackets,
      // while one without prints the pattern unquoted. A null value prints as Null.
      assertEquals(lines("R (Fnd_View)  ",
                         "CONDITION:(STATUS IN [,A,null])",
                         "CONDITION:(NAME LIKE 'x%' [\\])",
                         "CONDITION:(NAME LIKE y%)",
                         "CONDITION:(:AMOUNT :MIN_AMOUNT BETWEEN :MAX_AMOUNT)",
                         "CONDITION:(AMOUNT 1 BETWEEN 9)",
                         "CONDITION:(:A < :B)",
                         "CONDITION:(A = Null)"),
                   FndDebug.formatDebugRecord(r));
   }

   @Test
   public void formatsNonExistentAndNullAttributes()
   {
      // NOTE has no value and LINES is never loaded, so both are Non_Existent; COMMENT and TAGS
      // are given null and print Null. The unloaded array is written "(Array)", not "(ARRAY)".
      FndRecord r = add(new FndRecord("R"), new FndArray("LINES", "LINE"), new FndText("NOTE"),
         new FndText("COMMENT", null), new FndSimpleArray("TAGS", FndSimpleArray.STRING, null));
      assertEquals(lines("R (Fnd_View)  ",
                         "   COMMENT (TEXT) Null",
                         "   NOTE (TEXT) Non_Existent",
                         "   SimpleArray of String TAGS Null",
                         "   LINES (Array) Non_Existent"),
                   FndDebug.formatDebugRecord(r));
   }

   @Test
   public void formatsTypedSimpleArraysAndRefusesBadElements()
   {
      // Each element is given as a string and parsed by the array's type, so booleans print as
      // true and false. The binary element prints as hex, cut after 16 bytes, with its byte count,
      // and null elements stay null. The count is not pluralised, as in "(1 elements)".
      FndRecord r = add(new FndRecord("R"),
         new FndSimpleArray("B", FndSimpleArray.BOOLEAN, new String[] {"TRUE", "FALSE"}),
         new FndSimpleArray("D", FndSimpleArray.DATE, new String[] {"2024-01-02-03.04.05", null}),
         new FndSimpleArray("F", FndSimpleArray.DOUBLE, new String[] {"1.5"}),
         new FndSimpleArray("L", FndSimpleArray.LONG, new String[] {"7", "-8"}),
         new FndSimpleArray("X", FndSimpleArray.BINARY, new String[] {"AAAAAAAAAAAAAAAAAAAAAAA=", null}));
      assertEquals(lines("R (Fnd_View)  ",
                         "   SimpleArray of boolean B = {true, false} (2 elements)",
                         "   SimpleArray of Date D = {2024-01-02-03.04.05, null} (2 elements)",
                         "   SimpleArray of double F = {1.5} (1 elements)",
                         "   SimpleArray of long L = {7, -8} (2 elements)",
                         "   SimpleArray of byte[] X = {16#00000000000000000000000000000000...# (17 bytes), null} (2 elements)"),
                   FndDebug.formatDebugRecord(r));

      // One element that does not parse as a long makes the whole formatting fail rather than
      // print the bad value.
      FndRecord bad = add(new FndRecord("R"), new FndSimpleArray("L", FndSimpleArray.LONG, new String[] {"7", "abc"}));
      try
      {
         FndDebug.formatDebugRecord(bad);
         fail("no IfsRuntimeException");
      }
      catch (IfsRuntimeException e)
      {
         // The parse failure is kept as the cause, and the message names the offending value.
         assertTrue(e.getCause() instanceof ParseException);
         assertTrue(e.getMessage(), e.getMessage().contains("abc"));
      }
   }

   @Test
   public void formatsArrayAndQueryViews()
   {
      FndArray lines = orderLines();
      // The text is headed by the array's element view, and the array is printed under the name
      // ARR, so its elements say "element of ORDER_LINE.ARR".
      assertEquals(lines("ORDER_LINE (Fnd_View)  ", "   ARR (ARRAY) (2 elements):") + orderLinesText("ORDER_LINE", "ARR"),
                   FndDebug.formatDebugArrayRecord(lines));

      // formatDebugQueryRecord prints the query's conditions, then the array passed in as the
      // query's RESULT.
      FndQueryRecord q = add(new FndQueryRecord("ORDER_LINE"), new FndSimpleCondition("QTY", ">", "5"));
      assertEquals(lines("ORDER_LINE (Fnd_View)  ", "CONDITION:(QTY > 5)", "   RESULT (ARRAY) (2 elements):")
                   + orderLinesText("ORDER_LINE", "RESULT"),
                   FndDebug.formatDebugQueryRecord(q, lines));
      // The query's own RESULT stays empty afterwards, so formatting does not leave the given rows
      // in the query.
      assertEquals(0, ((FndArray) q.getAttribute("RESULT")).size());
   }

   @Test
   public void debugMethodsWriteToContextDebugOutput()
   {
      // debugAll is set on the current context, and the debug methods below append to its debug
      // output; reset drops this context by clearing it.
      FndContext ctx = FndContext.getCurrentContext();
      ctx.setDebugAll(true);
      FndText no = new FndText("ORDER_NO", "1001");
      FndText note = new FndText("NOTE");
      FndText comment = new FndText("COMMENT", null);
      FndRecord order = add(new FndRecord("ORDER"), no, note, comment, orderLines());
      FndCompoundReference pk = new FndCompoundReference("ORDER_PK", no);
      order.addCompoundReference(pk);
      // NOTE_REF spans a non-existent and a null attribute, so both states appear in the
      // references listing.
      order.addCompoundReference(new FndCompoundReference("NOTE_REF", note, comment));
      // Here ORDER_PK is the parent key rather than the primary key, so debugReferences marks it
      // "(parent key)".
      order.setParentKey(pk);

      FndDebug.debugRecord(order);
      FndDebug.debugAttribute(comment);
      FndDebug.debugReferences(order);
      // debugRecord writes exactly the text formatDebugRecord returns. debugAttribute writes one
      // line with name, value, type and an empty status. debugReferences lists each reference,
      // with the type, name and value state of its attributes one level deeper.
      assertEquals(FndDebug.formatDebugRecord(order)
                   + lines("ATTRIBUTE: COMMENT Value: Null TYPE: TEXT STATUS: ",
                           "ORDER references:",
                           "   ORDER_PK (parent key)",
                           "      TEXT ORDER_NO = 1001",
                           "   NOTE_REF",
                           "      TEXT NOTE Non_Existent",
                           "      TEXT COMMENT Null"),
                   ctx.getDebugOutput());
   }
}
