package ifs.fnd.record;

import java.util.List;

/**
 * An attribute holding a list of records. It exists once records have been loaded into it, and
 * is dirty when one of its records is.
 */
public abstract class FndAbstractArray extends FndAttribute
{
   /**
    * Creates an empty array, which does not exist until records are loaded.
    */
   protected FndAbstractArray(String name)
   {
      super(FndAttributeType.ARRAY, name);
   }

   /**
    * Returns the number of records.
    */
   public int size()
   {
      return value == null ? 0 : records().size();
   }

   /**
    * Returns a new empty record of the kind the array holds.
    */
   public abstract FndAbstractRecord newRecord();

   /**
    * Returns true.
    */
   @Override
   public boolean isVector()
   {
      return true;
   }

   /**
    * Returns true if one of the records is dirty.
    */
   @Override
   public boolean isDirty()
   {
      for (int i = 0; i < size(); i++)
      {
         if (records().get(i).isDirty())
            return true;
      }
      return false;
   }

   @SuppressWarnings("unchecked")
   private List<FndAbstractRecord> records()
   {
      return (List<FndAbstractRecord>) value;
   }
}
