package ifs.fnd.record;

/**
 * Where records are stored.
 */
public enum FndStorageType
{
   /** The standard storage. */
   STANDARD_STORAGE
}
