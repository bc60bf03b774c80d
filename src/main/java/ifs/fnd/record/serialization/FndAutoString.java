package ifs.fnd.record.serialization;

/**
 * A growing text buffer.
 */
public class FndAutoString
{
   private final StringBuilder buf = new StringBuilder();

   /**
    * Appends the text.
    */
   public FndAutoString append(String text)
   {
      buf.append(text);
      return this;
   }

   @Override
   public String toString()
   {
      return buf.toString();
   }
}
