package ifs.fnd.record.serialization;

import ifs.fnd.base.ParseException;

/**
 * An object that is written to and read from the token stream.
 */
public interface FndRecordSerialization
{
   /** Reads the body, after its begin marker. */
   void parseBuffer(FndTokenReader stream) throws ParseException;

   /** Reads one item. */
   void parseItem(FndTokenReader stream) throws ParseException;

   /** Writes the body. */
   void formatBuffer(FndTokenWriter stream) throws ParseException;

   /** Writes one item. */
   void formatItem(FndTokenWriter stream) throws ParseException;

   /** Writes the whole object. */
   void format(FndTokenWriter stream) throws ParseException;

   /** Reads the whole object. */
   void parse(FndTokenReader stream) throws ParseException;
}
