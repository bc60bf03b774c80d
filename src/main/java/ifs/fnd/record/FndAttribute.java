package ifs.fnd.record;

import ifs.fnd.base.ParseException;

import java.util.List;
import java.util.Objects;

/**
 * A named value of a record. An attribute exists once a value has been set, even a null value,
 * and is dirty when its value differs from the one it was created with (or read with, from a
 * token stream). Instances of this class itself are untyped (UNKNOWN) or enumeration
 * attributes holding text; they are created through FndAttributeInternals.newAttribute.
 */
public class FndAttribute
{
   private final FndAttributeType type;
   private final String name;
   private final FndAttributeMeta meta = new FndAttributeMeta();
   private Object initialValue;
   private boolean initialExist;

   /**
    * The value: a String (text, alpha, boolean, untyped), byte[] (binary), record (aggregate),
    * list of records (array) or String[] (simple array).
    */
   Object value;

   /** True once a value has been set. */
   boolean exist;

   /** The record the attribute was last added to. */
   FndAbstractRecord parent;

   /**
    * Creates an attribute without a value.
    */
   protected FndAttribute(FndAttributeType type, String name)
   {
      this.type = type;
      this.name = name;
   }

   /**
    * Creates an attribute holding a value, which may be null.
    */
   protected FndAttribute(FndAttributeType type, String name, Object value)
   {
      this.type = type;
      this.name = name;
      load(value);
   }

   /**
    * Returns the name of the attribute.
    */
   public String getName()
   {
      return name;
   }

   /**
    * Returns the type of the attribute.
    */
   public FndAttributeType getType()
   {
      return type;
   }

   /**
    * Returns the value as text, or null for a null value.
    */
   @Override
   public String toString()
   {
      return value == null ? null : value.toString();
   }

   /**
    * Returns true if the value is null, which includes an attribute that does not exist.
    */
   public boolean isNull()
   {
      return value == null;
   }

   /**
    * Returns true once a value, even null, has been set.
    */
   public boolean exist()
   {
      return exist;
   }

   /**
    * Returns true if the value differs from the one the attribute was created or read with.
    */
   public boolean isDirty()
   {
      return exist != initialExist || !Objects.deepEquals(value, initialValue);
   }

   /**
    * Returns the state of the attribute; attributes have none, so this is "".
    */
   public String getState()
   {
      return "";
   }

   /**
    * Returns why the value is invalid, or null; values are checked when they are set, so this
    * is null.
    */
   public String getInvalidValueInfo()
   {
      return null;
   }

   /**
    * Returns true if the attribute holds an array of records.
    */
   public boolean isVector()
   {
      return false;
   }

   /**
    * Returns the record the attribute was added to, or null.
    */
   public FndAbstractRecord getParentRecord()
   {
      return parent;
   }

   /**
    * Returns the meta data of the attribute.
    */
   public FndAttributeMeta getMeta()
   {
      return meta;
   }

   /**
    * Sets the value the attribute is created or read with, so it exists and is not dirty.
    */
   private void load(Object value)
   {
      this.value = value;
      this.exist = true;
      this.initialValue = value;
      this.initialExist = true;
   }

   /**
    * Converts text, as toString writes it, to a value of this attribute.
    */
   Object fromText(String text) throws ParseException
   {
      return text;
   }

   /**
    * For FndAttributeInternals: returns the value.
    */
   protected static Object internalGetValue(FndAttribute attr)
   {
      return attr.value;
   }

   /**
    * For FndAttributeInternals: sets the value, so the attribute exists.
    */
   protected static void internalSetValue(FndAttribute attr, Object value)
   {
      attr.value = value;
      attr.exist = true;
   }

   /**
    * For FndAttributeInternals: sets the value the attribute is read with; it is not dirty.
    */
   protected static void internalLoad(FndAttribute attr, Object value)
   {
      attr.load(value);
   }

   /**
    * For FndAttributeInternals: sets the value the attribute is read with from its text, as
    * toString writes it; it is not dirty.
    */
   protected static void internalLoadText(FndAttribute attr, String text) throws ParseException
   {
      attr.load(attr.fromText(text));
   }

   /**
    * For FndAttributeInternals: creates an attribute without value of the class for the type,
    * or returns null for a type without a text form (aggregates and arrays).
    */
   protected static FndAttribute internalNewAttribute(FndAttributeType type, String name)
   {
      switch (type)
      {
         case UNKNOWN :
         case ENUMERATION :
            return new FndAttribute(type, name);
         case TEXT :
            return new FndText(name);
         case ALPHA :
            return new FndAlpha(name);
         case BOOLEAN :
            return new FndBoolean(name);
         case BINARY :
            return new FndBinary(name);
         default :
            return null;
      }
   }

   /**
    * Iterates over a list of attributes.
    */
   public static final class Iterator
   {
      private final List<FndAttribute> attributes;
      private int next;

      Iterator(List<FndAttribute> attributes)
      {
         this.attributes = attributes;
      }

      /**
       * Returns true if there is another attribute.
       */
      public boolean hasNext()
      {
         return next < attributes.size();
      }

      /**
       * Returns the next attribute.
       */
      public FndAttribute next()
      {
         return attributes.get(next++);
      }
   }
}
