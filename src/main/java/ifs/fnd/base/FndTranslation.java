package ifs.fnd.base;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Turns a message written KEY:text into the text shown to a user.
 */
public final class FndTranslation
{
   private static final Pattern KEY = Pattern.compile("^[A-Z0-9_]+: ?");

   private FndTranslation()
   {
   }

   /**
    * Takes the key off the text and replaces &amp;1..&amp;n with params; a null text gives null.
    */
   public static String translate(String text, String[] params)
   {
      if (text == null)
         return null;
      Matcher m = KEY.matcher(text);
      String result = m.lookingAt() ? text.substring(m.end()) : text;
      if (params != null)
      {
         // The highest number goes first, so &1 never takes the front of &10.
         for (int i = params.length; i > 0; i--)
            result = result.replace("&" + i, String.valueOf(params[i - 1]));
      }
      return result;
   }
}
