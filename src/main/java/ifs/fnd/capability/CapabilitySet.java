package ifs.fnd.capability;

import java.util.AbstractSet;
import java.util.EnumSet;
import java.util.Iterator;

/**
 * A set of capabilities, the constants of one enum.
 */
public final class CapabilitySet<E extends Enum<E>> extends AbstractSet<E>
{
   private final EnumSet<E> set;

   private CapabilitySet(EnumSet<E> set)
   {
      this.set = set;
   }

   /**
    * Returns an empty set for the capabilities of the given enum.
    */
   public static <E extends Enum<E>> CapabilitySet<E> noneOf(Class<E> type)
   {
      return new CapabilitySet<E>(EnumSet.noneOf(type));
   }

   @Override
   public Iterator<E> iterator()
   {
      return set.iterator();
   }

   @Override
   public int size()
   {
      return set.size();
   }
}
