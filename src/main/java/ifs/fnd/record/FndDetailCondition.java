package ifs.fnd.record;

/**
 * A condition on the detail records of a record: a category, for example "EXISTS", and the
 * detail record carrying the conditions. Its attributes are CATEGORY and DETAIL.
 */
public class FndDetailCondition extends FndCondition
{
   /**
    * Creates the condition "category detail".
    */
   public FndDetailCondition(String category, FndAbstractRecord detail)
   {
      super("DETAIL_CONDITION", null, category, null);
      addAttribute(new FndAbstractAggregate("DETAIL", detail) {});
   }
}
