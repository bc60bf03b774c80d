/*
 * Holds this package's messages as constants, each a KEY:text string whose key FndTranslation
 * takes off and whose &n placeholders it fills from the arguments in order.
 */
package ifs.fnd.base;

/**
 * The translatable message texts of this package.
 */
final class Texts
{
   private Texts()
   {
   }

   static final FndTranslatableText BADSERIALMODE = new FndTranslatableText("BADSERIALMODE:Invalid serialization mode '&1'. Expected ALL or DIFF.");
   static final FndTranslatableText DSCHANGED2DEF = new FndTranslatableText("DSCHANGED2DEF:The locale '&1' is not valid. The default locale en-US is used instead.");
   static final FndTranslatableText INVALIDRFC3066 = new FndTranslatableText("INVALIDRFC3066:'&1' is not a valid RFC 3066 language tag.");
   static final FndTranslatableText INVALIDISO3166 = new FndTranslatableText("INVALIDISO3166:'&1' is not a valid ISO 3166 country code.");
   static final FndTranslatableText INVALIDISO639 = new FndTranslatableText("INVALIDISO639:'&1' is not a valid ISO 639 language code.");
   /**
    * Takes three arguments: with ORDER_NO, ORDER and a cause text, translate gives "Could not
    * encrypt the value of ORDER_NO in ORDER: " followed by the cause.
    */
   static final FndTranslatableText ENCRYPTERROR = new FndTranslatableText("ENCRYPTERROR:Could not encrypt the value of &1 in &2: &3");
   static final FndTranslatableText SIMPLEARRAYCONVERSION = new FndTranslatableText("SIMPLEARRAYCONVERSION:Could not convert the simple array: &1");
}
