package ifs.fnd.record;

/**
 * An attribute holding text.
 */
public class FndText extends FndAttribute
{
   /**
    * Creates a text attribute without a value; it does not exist until a value is set.
    */
   public FndText(String name)
   {
      super(FndAttributeType.TEXT, name);
   }

   /**
    * Creates a text attribute holding the value, which may be null.
    */
   public FndText(String name, String value)
   {
      super(FndAttributeType.TEXT, name, value);
   }
}
