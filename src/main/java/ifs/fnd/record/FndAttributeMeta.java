package ifs.fnd.record;

/**
 * Describes an attribute beyond its value. Each attribute has its own.
 */
public final class FndAttributeMeta
{
   private boolean encrypted;

   FndAttributeMeta()
   {
   }

   /**
    * Returns true if the value of the attribute is encrypted in debug output.
    */
   public boolean isEncrypted()
   {
      return encrypted;
   }

   /**
    * Marks the attribute as encrypted or not.
    */
   public void setEncrypted(boolean encrypted)
   {
      this.encrypted = encrypted;
   }
}
