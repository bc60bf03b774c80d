package ifs.fnd.record;

import java.util.Arrays;
import java.util.List;

/**
 * A named list of attributes that together refer to a record, such as a primary or parent key.
 * The attributes may belong to another record.
 */
public class FndCompoundReference
{
   private final String name;
   private final List<FndAttribute> attributes;

   /**
    * Creates a reference over the attributes.
    */
   public FndCompoundReference(String name, FndAttribute... attributes)
   {
      this.name = name;
      this.attributes = Arrays.asList(attributes);
   }

   /**
    * Returns the name of the reference.
    */
   public String getName()
   {
      return name;
   }

   /**
    * Returns an iterator over the attributes.
    */
   public FndAttribute.Iterator iterator()
   {
      return new FndAttribute.Iterator(attributes);
   }
}
