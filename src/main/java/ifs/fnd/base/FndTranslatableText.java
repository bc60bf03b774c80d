package ifs.fnd.base;

/**
 * A message text written KEY:text with &amp;1..&amp;n placeholders.
 */
public final class FndTranslatableText
{
   private final String text;

   public FndTranslatableText(String text)
   {
      this.text = text;
   }

   /**
    * Returns the text with its key taken off and the placeholders filled from args.
    */
   public String translate(String... args)
   {
      return FndTranslation.translate(text, args);
   }
}
