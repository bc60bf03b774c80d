package ifs.fnd.record;

import ifs.fnd.base.FndContext;
import ifs.fnd.base.ParseException;
import ifs.fnd.record.serialization.FndUtil;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * An attribute holding a list of simple values of one element type. The elements are kept as
 * text and converted by the typed getters: STRING any text, DATE the context's timestamp format
 * (yyyy-MM-dd-HH.mm.ss), DOUBLE and LONG decimal numbers, BOOLEAN "TRUE" or "FALSE", BINARY
 * Base64. A null element stays null in the String, Date and byte[] arrays and cannot be
 * converted to a double, boolean or long.
 */
public class FndSimpleArray extends FndAttribute
{
   /** Elements of type String. */
   public static final ElementType STRING = new ElementType("String");
   /** Elements of type Date. */
   public static final ElementType DATE = new ElementType("Date");
   /** Elements of type double. */
   public static final ElementType DOUBLE = new ElementType("double");
   /** Elements of type boolean. */
   public static final ElementType BOOLEAN = new ElementType("boolean");
   /** Elements of type long. */
   public static final ElementType LONG = new ElementType("long");
   /** Elements of type byte[]. */
   public static final ElementType BINARY = new ElementType("byte[]");

   private final ElementType elementType;

   /**
    * Creates a simple array holding the elements as text; null elements make a null array.
    */
   public FndSimpleArray(String name, ElementType elementType, String[] elements)
   {
      super(FndAttributeType.SIMPLE_ARRAY, name, elements);
      this.elementType = elementType;
   }

   /**
    * Returns the element type.
    */
   public ElementType getElementType()
   {
      return elementType;
   }

   /**
    * Returns the elements as text, or null for a null array.
    */
   public String[] getStringArray()
   {
      return value == null ? null : elements().clone();
   }

   /**
    * Returns the elements as dates, or null for a null array.
    * @throws ParseException when an element is not a date
    */
   public Date[] getDateArray() throws ParseException
   {
      if (value == null)
         return null;
      SimpleDateFormat format = FndContext.getCurrentTimestampFormat();
      String[] elements = elements();
      Date[] result = new Date[elements.length];
      for (int i = 0; i < elements.length; i++)
      {
         try
         {
            result[i] = elements[i] == null ? null : format.parse(elements[i]);
         }
         catch (java.text.ParseException e)
         {
            throw conversionError(e, i, DATE);
         }
      }
      return result;
   }

   /**
    * Returns the elements as doubles, or null for a null array.
    * @throws ParseException when an element is null or not a number
    */
   public double[] getDoubleArray() throws ParseException
   {
      if (value == null)
         return null;
      String[] elements = elements();
      double[] result = new double[elements.length];
      for (int i = 0; i < elements.length; i++)
      {
         try
         {
            result[i] = Double.parseDouble(notNull(i, DOUBLE));
         }
         catch (NumberFormatException e)
         {
            throw conversionError(e, i, DOUBLE);
         }
      }
      return result;
   }

   /**
    * Returns the elements as booleans, or null for a null array.
    * @throws ParseException when an element is not "TRUE" or "FALSE"
    */
   public boolean[] getBooleanArray() throws ParseException
   {
      if (value == null)
         return null;
      String[] elements = elements();
      boolean[] result = new boolean[elements.length];
      for (int i = 0; i < elements.length; i++)
      {
         try
         {
            result[i] = FndBoolean.toBoolean(elements[i]).booleanValue();
         }
         catch (ParseException e)
         {
            throw conversionError(e, i, BOOLEAN);
         }
      }
      return result;
   }

   /**
    * Returns the elements as longs, or null for a null array.
    * @throws ParseException when an element is null or not an integer
    */
   public long[] getLongArray() throws ParseException
   {
      if (value == null)
         return null;
      String[] elements = elements();
      long[] result = new long[elements.length];
      for (int i = 0; i < elements.length; i++)
      {
         try
         {
            result[i] = Long.parseLong(notNull(i, LONG));
         }
         catch (NumberFormatException e)
         {
            throw conversionError(e, i, LONG);
         }
      }
      return result;
   }

   /**
    * Returns the elements as bytes, or null for a null array.
    * @throws ParseException when an element is not Base64 text
    */
   public byte[][] getBinaryArray() throws ParseException
   {
      if (value == null)
         return null;
      String[] elements = elements();
      byte[][] result = new byte[elements.length][];
      for (int i = 0; i < elements.length; i++)
      {
         try
         {
            result[i] = elements[i] == null ? null : FndUtil.fromBase64Text(elements[i]);
         }
         catch (IOException e)
         {
            throw conversionError(e, i, BINARY);
         }
      }
      return result;
   }

   private String[] elements()
   {
      return (String[]) value;
   }

   private String notNull(int i, ElementType type) throws ParseException
   {
      if (elements()[i] == null)
         throw conversionError(null, i, type);
      return elements()[i];
   }

   private ParseException conversionError(Exception cause, int i, ElementType type)
   {
      return new ParseException(cause, "SIMPLEARRAYELEM:Element &1 of &2 cannot be converted to &3: &4",
                                String.valueOf(i), getName(), type.getJavaType(), elements()[i]);
   }

   /**
    * The type of the elements of a simple array.
    */
   public static final class ElementType
   {
      private final String javaType;

      private ElementType(String javaType)
      {
         this.javaType = javaType;
      }

      /**
       * Returns the name of the Java type of an element, for example "String" or "double".
       */
      public String getJavaType()
      {
         return javaType;
      }
   }
}
