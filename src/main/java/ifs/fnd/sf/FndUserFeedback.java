package ifs.fnd.sf;

import ifs.fnd.base.FndContext;

/**
 * Feedback to the user of the current request.
 */
public final class FndUserFeedback
{
   private FndUserFeedback()
   {
   }

   /**
    * Adds a message to the current context's user info.
    */
   public static void addUserInfo(String text)
   {
      FndContext.addUserInfo(text);
   }
}
