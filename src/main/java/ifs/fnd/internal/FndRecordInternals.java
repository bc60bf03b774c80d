package ifs.fnd.internal;

import ifs.fnd.record.FndAbstractRecord;
import ifs.fnd.record.FndAttribute;
import ifs.fnd.record.FndCompoundReference;

import java.util.List;

/**
 * Framework access to the attributes and child records of a record.
 */
public final class FndRecordInternals
{
   private FndRecordInternals()
   {
   }

   /**
    * Returns the values of the primary key attributes joined by "^", or null when the record
    * has no primary key or a key attribute has no value.
    */
   public static String getIdentity(FndAbstractRecord record)
   {
      FndCompoundReference key = record.getPrimaryKey();
      if (key == null)
         return null;
      StringBuilder identity = new StringBuilder();
      FndAttribute.Iterator attrs = key.iterator();
      for (int i = 0; attrs.hasNext(); i++)
      {
         FndAttribute attr = attrs.next();
         if (attr.isNull())
            return null;
         if (i > 0)
            identity.append('^');
         identity.append(attr.toString());
      }
      return identity.toString();
   }

   /**
    * Adds the attribute to the record, which becomes its parent record.
    */
   public static void add(FndAbstractRecord record, FndAttribute attr)
   {
      Access.add(record, attr);
   }

   /**
    * Removes the attribute from the record.
    */
   public static void remove(FndAbstractRecord record, FndAttribute attr)
   {
      Access.remove(record, attr);
   }

   /**
    * Adds a child record, such as a condition, to the record.
    */
   public static void addRecord(FndAbstractRecord record, FndAbstractRecord child)
   {
      Access.getRecords(record).add(child);
   }

   /**
    * Returns the live list of the record's child records.
    */
   public static List<FndAbstractRecord> getRecords(FndAbstractRecord record)
   {
      return Access.getRecords(record);
   }

   /**
    * Reaches the framework hooks of FndAbstractRecord. Never instantiated.
    */
   private static final class Access extends FndAbstractRecord
   {
      private Access()
      {
         super(null);
      }

      static void add(FndAbstractRecord record, FndAttribute attr)
      {
         FndAbstractRecord.internalAdd(record, attr);
      }

      static void remove(FndAbstractRecord record, FndAttribute attr)
      {
         FndAbstractRecord.internalRemove(record, attr);
      }

      static List<FndAbstractRecord> getRecords(FndAbstractRecord record)
      {
         return FndAbstractRecord.internalGetRecords(record);
      }
   }
}
