package ifs.fnd.record.serialization;

/**
 * Settings of record (un-)serialization.
 */
public final class FndRecordFormat
{
   private FndRecordFormat()
   {
   }

   /** The side a serialization is meant for. */
   public enum SerializationTarget
   {
      SERVER
   }

   /** Serialization for the server; the default target of a context. */
   public static final SerializationTarget SERVER = SerializationTarget.SERVER;
}
