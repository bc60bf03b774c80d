package ifs.fnd.record;

/**
 * An array of FndRecords with a given name. Records get in through
 * FndAttributeInternals.load.
 */
public class FndArray extends FndAbstractArray
{
   private final String recordName;

   /**
    * Creates an empty array of records named recordName.
    */
   public FndArray(String name, String recordName)
   {
      super(name);
      this.recordName = recordName;
   }

   /**
    * Returns a new empty FndRecord named as the array's records.
    */
   @Override
   public FndAbstractRecord newRecord()
   {
      return new FndRecord(recordName);
   }

   /**
    * Removes the records, leaving the array as it was created: empty and not existing.
    */
   public void reset()
   {
      value = null;
      exist = false;
   }
}
