package ifs.fnd.record;

/**
 * An attribute holding an alphanumeric code, such as a query operator or category.
 */
public class FndAlpha extends FndAttribute
{
   FndAlpha(String name)
   {
      super(FndAttributeType.ALPHA, name);
   }

   /**
    * Creates an alpha attribute holding the value, which may be null.
    */
   public FndAlpha(String name, String value)
   {
      super(FndAttributeType.ALPHA, name, value);
   }

   /**
    * Returns the value.
    */
   public String getValue()
   {
      return (String) value;
   }
}
