package ifs.fnd.record;

/**
 * The SQL types an FndSqlValue can have.
 */
public enum FndSqlType
{
   BOOLEAN, DATE, DECIMAL, INTEGER, LONG_TEXT, LONG, NUMBER, STRING, TEXT, TIME, TIMESTAMP, BINARY, LONGRAW;

   /**
    * Returns the name of the type, for example "LONG_TEXT".
    */
   public String getName()
   {
      return name();
   }
}
