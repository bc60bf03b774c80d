package ifs.fnd.record;

/**
 * Tests the operator of a simple condition.
 */
public final class FndQueryOperator
{
   private FndQueryOperator()
   {
   }

   /**
    * Returns true if the operator is "BETWEEN".
    */
   public static boolean isBetweenOperator(FndAlpha operator)
   {
      return is(operator, "BETWEEN");
   }

   /**
    * Returns true if the operator is "IN".
    */
   public static boolean isInOperator(FndAlpha operator)
   {
      return is(operator, "IN");
   }

   /**
    * Returns true if the operator is "LIKE".
    */
   public static boolean isLikeOperator(FndAlpha operator)
   {
      return is(operator, "LIKE");
   }

   private static boolean is(FndAlpha operator, String text)
   {
      return operator != null && text.equals(operator.getValue());
   }
}
