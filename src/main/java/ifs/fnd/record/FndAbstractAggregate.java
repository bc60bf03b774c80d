package ifs.fnd.record;

/**
 * An attribute holding one record.
 */
public abstract class FndAbstractAggregate extends FndAttribute
{
   /**
    * Creates an aggregate holding the record, which may be null.
    */
   protected FndAbstractAggregate(String name, FndAbstractRecord record)
   {
      super(FndAttributeType.AGGREGATE, name, record);
   }
}
