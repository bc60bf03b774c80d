package ifs.fnd.record;

/**
 * Two conditions joined by a category, "AND" or "OR". Its attributes are LEFT, CATEGORY and
 * RIGHT.
 */
public class FndCondition extends FndAbstractRecord
{
   /** The left condition: an aggregate holding its record; null for a detail condition. */
   public final FndAbstractAggregate left;

   /** The category. */
   public final FndAlpha category;

   /** The right condition: an aggregate holding its record; null for a detail condition. */
   public final FndAbstractAggregate right;

   /**
    * Creates the condition "left category right".
    */
   public FndCondition(FndAbstractRecord left, String category, FndAbstractRecord right)
   {
      this("CONDITION", new FndAbstractAggregate("LEFT", left) {}, category, new FndAbstractAggregate("RIGHT", right) {});
   }

   FndCondition(String name, FndAbstractAggregate left, String category, FndAbstractAggregate right)
   {
      super(name);
      this.left = left;
      this.category = new FndAlpha("CATEGORY", category);
      this.right = right;
      if (left != null)
         addAttribute(left);
      addAttribute(this.category);
      if (right != null)
         addAttribute(right);
   }
}
