package ifs.fnd.record.serialization;

import ifs.fnd.internal.FndRecordInternals;
import ifs.fnd.record.FndAbstractRecord;
import ifs.fnd.record.FndArray;
import ifs.fnd.record.FndRecord;

/**
 * Helpers for buffers of records.
 */
public final class FndBufferUtil
{
   private FndBufferUtil()
   {
   }

   /**
    * Returns a new record, named as the given one, whose only attribute ARR is an empty FndArray
    * of records named as the given one.
    */
   public static FndRecord createArrayView(FndAbstractRecord record)
   {
      FndRecord view = new FndRecord(record.getName());
      FndRecordInternals.add(view, new FndArray("ARR", record.getName()));
      return view;
   }
}
