/*
 * Checks FndSqlValue: which FndSqlType each constructor gives, how a null value keeps its type,
 * how objectToFndSqlValue builds a value from an object and a type, and how the parameter
 * direction is set and named. check compares the name, type and value of a built value; the
 * constants supply one object for each Java class the types take.
 */
package ifs.fnd.record;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import ifs.fnd.base.IfsException;
import ifs.fnd.base.SystemException;

import java.math.BigDecimal;
import java.sql.Date;
import java.sql.Time;
import java.sql.Timestamp;

import org.junit.Test;

/**
 * Typed SQL values.
 */
public class FndSqlValueTest
{
   private static final Date DATE = Date.valueOf("2020-02-29");
   private static final Time TIME = Time.valueOf("13:14:15");
   private static final Timestamp STAMP = Timestamp.valueOf("2020-02-29 13:14:15.5");
   private static final BigDecimal DEC = new BigDecimal("12.50");
   private static final byte[] BIN = {1, 2};

   /**
    * Every value in this class is built with the name "n".
    */
   private static void check(FndSqlValue v, FndSqlType type, Object value)
   {
      assertEquals("n", v.getName());
      assertEquals(type, v.getType());
      assertEquals(value, v.getValue());
   }

   @Test
   public void eachConstructorSetsItsType()
   {
      // With one flag, a string is LONG when the flag is true and TEXT when it is false.
      check(new FndSqlValue("n", "s", true), FndSqlType.LONG, "s");
      check(new FndSqlValue("n", "s", false), FndSqlType.TEXT, "s");
      // With two flags, the second one matters only when the first is true: true and true give
      // LONG_TEXT, true and false give TEXT, and a false first flag gives STRING either way.
      check(new FndSqlValue("n", "s", true, true), FndSqlType.LONG_TEXT, "s");
      check(new FndSqlValue("n", "s", true, false), FndSqlType.TEXT, "s");
      check(new FndSqlValue("n", "s", false, true), FndSqlType.STRING, "s");
      check(new FndSqlValue("n", "s", false, false), FndSqlType.STRING, "s");
      // A string with no flags is TEXT.
      check(new FndSqlValue("n", "s"), FndSqlType.TEXT, "s");
      check(new FndSqlValue("n", true), FndSqlType.BOOLEAN, Boolean.TRUE);
      check(new FndSqlValue("n", DATE), FndSqlType.DATE, DATE);
      check(new FndSqlValue("n", TIME), FndSqlType.TIME, TIME);
      check(new FndSqlValue("n", STAMP), FndSqlType.TIMESTAMP, STAMP);
      check(new FndSqlValue("n", DEC), FndSqlType.DECIMAL, DEC);
      // A long is INTEGER and a double is NUMBER.
      check(new FndSqlValue("n", 7L), FndSqlType.INTEGER, 7L);
      check(new FndSqlValue("n", 1.5), FndSqlType.NUMBER, 1.5);
      check(new FndSqlValue("n", BIN), FndSqlType.BINARY, BIN);
      // A true flag makes binary data LONGRAW; with no flag or a false one it is BINARY.
      check(new FndSqlValue("n", BIN, true), FndSqlType.LONGRAW, BIN);
      check(new FndSqlValue("n", BIN, false), FndSqlType.BINARY, BIN);
   }

   @Test
   public void nullKeepsTheType()
   {
      // Built from a type alone, the value starts null but keeps that type.
      FndSqlValue v = new FndSqlValue("n", FndSqlType.DECIMAL);
      assertTrue(v.isNull());
      check(v, FndSqlType.DECIMAL, null);
      v = new FndSqlValue("n", 3L);
      assertFalse(v.isNull());
      // setNull clears the value and leaves INTEGER in place.
      v.setNull();
      assertTrue(v.isNull());
      check(v, FndSqlType.INTEGER, null);
      // A null string also gives a null value.
      assertTrue(new FndSqlValue("n", (String) null, false, false).isNull());
   }

   @Test
   public void objectToFndSqlValueByType() throws SystemException
   {
      // The two arrays are in matching order, each type paired with an object of the Java class it
      // holds.
      FndSqlType[] types = {FndSqlType.BOOLEAN, FndSqlType.DATE, FndSqlType.DECIMAL, FndSqlType.INTEGER,
            FndSqlType.LONG_TEXT, FndSqlType.LONG, FndSqlType.NUMBER, FndSqlType.STRING, FndSqlType.TEXT,
            FndSqlType.TIME, FndSqlType.TIMESTAMP};
      Object[] values = {Boolean.FALSE, DATE, DEC, 5L, "lt", "l", 2.5, "s", "t", TIME, STAMP};
      for (int i = 0; i < types.length; i++)
         check(FndSqlValue.objectToFndSqlValue(values[i], "n", types[i]), types[i], values[i]);
      // A null object converts to a null value of the requested type.
      check(FndSqlValue.objectToFndSqlValue(null, "n", FndSqlType.DATE), FndSqlType.DATE, null);
      try
      {
         // A String given for DATE fails with ClassCastException.
         FndSqlValue.objectToFndSqlValue("x", "n", FndSqlType.DATE);
         fail("no ClassCastException");
      }
      catch (ClassCastException e)
      {
         // the object must be of the type's class
      }
      // Binary types are not converted; each fails with a SystemException of type SYSTEM_ERROR
      // whose message names the type.
      for (FndSqlType t : new FndSqlType[] {FndSqlType.BINARY, FndSqlType.LONGRAW})
      {
         try
         {
            FndSqlValue.objectToFndSqlValue(BIN, "n", t);
            fail("no SystemException for " + t);
         }
         catch (SystemException e)
         {
            assertEquals("Unable to convert object to FndSqlValue (type = " + t.name(), e.getMessage());
            assertEquals(IfsException.SYSTEM_ERROR, e.getType());
         }
      }
   }

   @Test
   public void directionAndItsName() throws SystemException
   {
      FndSqlValue v = new FndSqlValue("n", "s");
      // A new value's direction is IN.
      assertEquals("IN", v.getDirectionName());
      v.setDirection(FndSqlValue.DIRECTION_INOUT);
      assertEquals("IN_OUT", v.getDirectionName());
      v.setDirection(FndSqlValue.DIRECTION_OUT);
      assertEquals("OUT", v.getDirectionName());
      // Both -1 and 3 are rejected with the same message.
      for (int bad : new int[] {-1, 3})
      {
         try
         {
            v.setDirection(bad);
            fail("no SystemException for " + bad);
         }
         catch (SystemException e)
         {
            assertEquals("Invalid parameter direction", e.getMessage());
         }
      }
      // A rejected direction leaves the previous one, OUT, in place.
      assertEquals(FndSqlValue.DIRECTION_OUT, v.getDirection());
      v.setDirection(FndSqlValue.DIRECTION_IN);
      assertEquals("IN", v.getDirectionName());
   }
}
