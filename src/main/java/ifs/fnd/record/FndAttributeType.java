package ifs.fnd.record;

/**
 * The type of an attribute. Each constant is a singleton, so types can be compared with ==.
 */
public enum FndAttributeType
{
   /** An untyped attribute holding text. */
   UNKNOWN,
   /** FndText. */
   TEXT,
   /** FndAlpha. */
   ALPHA,
   /** FndBoolean. */
   BOOLEAN,
   /** FndBinary. */
   BINARY,
   /** An attribute holding the text of one enumeration value. */
   ENUMERATION,
   /** FndAbstractAggregate: holds one record. */
   AGGREGATE,
   /** FndAbstractArray: holds a list of records. */
   ARRAY,
   /** FndSimpleArray: holds a list of simple values. */
   SIMPLE_ARRAY;

   /**
    * Returns the name of the type, for example "TEXT". This is the name the token stream uses.
    */
   public String getName()
   {
      return name();
   }
}
