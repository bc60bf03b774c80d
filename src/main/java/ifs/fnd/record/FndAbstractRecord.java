package ifs.fnd.record;

import java.util.ArrayList;
import java.util.List;

/**
 * A named record holding attributes, child records (conditions are child records) and compound
 * references, one of which may be its primary key and one its parent key. Attributes and child
 * records get in through FndRecordInternals.
 */
public abstract class FndAbstractRecord
{
   private final String name;
   private final List<FndAttribute> attributes = new ArrayList<>();
   private final List<FndAbstractRecord> records = new ArrayList<>();
   private final List<FndCompoundReference> references = new ArrayList<>();
   private FndCompoundReference primaryKey;
   private FndCompoundReference parentKey;

   /**
    * Creates an empty record.
    */
   protected FndAbstractRecord(String name)
   {
      this.name = name;
   }

   /**
    * Returns the name of the record.
    */
   public String getName()
   {
      return name;
   }

   /**
    * Returns the type of the record, which is its name.
    */
   public String getType()
   {
      return name;
   }

   /**
    * Returns the state of the record; records have none, so this is "".
    */
   public String getState()
   {
      return "";
   }

   /**
    * Returns true if one of the attributes is dirty.
    */
   public boolean isDirty()
   {
      for (FndAttribute attr : attributes)
      {
         if (attr.isDirty())
            return true;
      }
      return false;
   }

   /**
    * Returns the number of attributes.
    */
   public int getAttributeCount()
   {
      return attributes.size();
   }

   /**
    * Returns the attribute at the index.
    */
   public FndAttribute getAttribute(int index)
   {
      return attributes.get(index);
   }

   /**
    * Returns the first attribute with the name, or null when there is none.
    */
   public FndAttribute getAttribute(String name)
   {
      for (FndAttribute attr : attributes)
      {
         if (attr.getName().equals(name))
            return attr;
      }
      return null;
   }

   /**
    * Returns an iterator over the child records.
    */
   public Iterator records()
   {
      return new Iterator(records);
   }

   /**
    * Returns the number of compound references.
    */
   public int getCompoundReferenceCount()
   {
      return references.size();
   }

   /**
    * Returns the compound reference at the index.
    */
   public FndCompoundReference getCompoundReference(int index)
   {
      return references.get(index);
   }

   /**
    * Adds a compound reference.
    */
   public void addCompoundReference(FndCompoundReference reference)
   {
      references.add(reference);
   }

   /**
    * Returns the primary key, or null.
    */
   public FndCompoundReference getPrimaryKey()
   {
      return primaryKey;
   }

   /**
    * Marks a reference as the primary key. It is listed among the references only if added.
    */
   public void setPrimaryKey(FndCompoundReference key)
   {
      primaryKey = key;
   }

   /**
    * Returns the parent key, or null.
    */
   public FndCompoundReference getParentKey()
   {
      return parentKey;
   }

   /**
    * Marks a reference as the parent key. It is listed among the references only if added.
    */
   public void setParentKey(FndCompoundReference key)
   {
      parentKey = key;
   }

   /**
    * Adds an attribute and makes this record its parent.
    */
   void addAttribute(FndAttribute attr)
   {
      attributes.add(attr);
      attr.parent = this;
   }

   /**
    * For FndRecordInternals: adds an attribute.
    */
   protected static void internalAdd(FndAbstractRecord record, FndAttribute attr)
   {
      record.addAttribute(attr);
   }

   /**
    * For FndRecordInternals: removes an attribute.
    */
   protected static void internalRemove(FndAbstractRecord record, FndAttribute attr)
   {
      if (record.attributes.remove(attr) && attr.parent == record)
         attr.parent = null;
   }

   /**
    * For FndRecordInternals: returns the live list of child records.
    */
   protected static List<FndAbstractRecord> internalGetRecords(FndAbstractRecord record)
   {
      return record.records;
   }

   /**
    * Iterates over a list of records.
    */
   public static final class Iterator
   {
      private final List<FndAbstractRecord> records;
      private int next;

      Iterator(List<FndAbstractRecord> records)
      {
         this.records = records;
      }

      /**
       * Returns true if there is another record.
       */
      public boolean hasNext()
      {
         return next < records.size();
      }

      /**
       * Returns the next record.
       */
      public FndAbstractRecord next()
      {
         return records.get(next++);
      }
   }
}
