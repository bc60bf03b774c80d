package ifs.fnd.record;

/**
 * A query for records with a given name. Its conditions are child records; the attribute
 * RESULT, an FndArray of records with that name, receives the records found.
 */
public class FndQueryRecord extends FndAbstractRecord
{
   /**
    * Creates a query for records named name, with an empty RESULT.
    */
   public FndQueryRecord(String name)
   {
      super(name);
      addAttribute(new FndArray("RESULT", name));
   }
}
