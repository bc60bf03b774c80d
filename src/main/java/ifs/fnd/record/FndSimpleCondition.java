package ifs.fnd.record;

/**
 * A condition on one attribute: NAME OPERATOR followed by VALUE attributes, for example
 * A = 1, A IN [1,2], A LIKE 'x%' [\], A BETWEEN 1 2. To compare with other attributes instead of
 * values, add FndText attributes OPERAND (and OPERAND2 for BETWEEN) naming them through
 * FndRecordInternals.add.
 */
public class FndSimpleCondition extends FndAbstractRecord
{
   /**
    * Creates a condition with attributes NAME (FndText), OPERATOR (FndAlpha) and one VALUE
    * (FndText) per value, in order; values may be null.
    */
   public FndSimpleCondition(String name, String operator, String... values)
   {
      super("SIMPLE_CONDITION");
      addAttribute(new FndText("NAME", name));
      addAttribute(new FndAlpha("OPERATOR", operator));
      for (String value : values)
         addAttribute(new FndText("VALUE", value));
   }
}
