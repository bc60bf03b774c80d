package ifs.fnd.record;

import ifs.fnd.base.ParseException;
import ifs.fnd.internal.FndAttributeInternals;
import ifs.fnd.internal.FndRecordInternals;
import ifs.fnd.record.serialization.FndTokenReader;
import ifs.fnd.record.serialization.FndTokenWriter;

/**
 * A general record that can be written to and read from a token stream. Its body is
 * 27 {item} 26, where an item is an attribute, 24 NAME 23 TYPE value (see
 * FndAttributeInternals.format), or a child record, 24 NAME followed by the child's body. Only
 * simple attributes and FndRecord children are written.
 */
public class FndRecord extends FndAbstractRecord
{
   /**
    * Creates an empty record.
    */
   public FndRecord(String name)
   {
      super(name);
   }

   /**
    * Adds an FndText holding the value.
    */
   public void add(String name, String value)
   {
      addAttribute(new FndText(name, value));
   }

   /**
    * Adds an FndText holding the value in decimal.
    */
   public void add(String name, long value)
   {
      addAttribute(new FndText(name, String.valueOf(value)));
   }

   /**
    * Returns the value of the first attribute with the name, or null when there is none.
    */
   public Object getAttributeValue(String name)
   {
      FndAttribute attr = getAttribute(name);
      return attr == null ? null : attr.value;
   }

   /**
    * Writes the record body: 27, the existing attributes, the child records, 26.
    * @throws ParseException when the stream fails, or for an attribute without text form or a
    *         child that is not an FndRecord
    */
   public void formatBuffer(FndTokenWriter stream) throws ParseException
   {
      stream.write((char) 27);
      for (int i = 0; i < getAttributeCount(); i++)
      {
         FndAttribute attr = getAttribute(i);
         if (attr.exist())
            FndAttributeInternals.format(attr, stream);
      }
      Iterator children = records();
      while (children.hasNext())
      {
         FndAbstractRecord child = children.next();
         if (!(child instanceof FndRecord))
            throw new ParseException("NOTSERIALIZABLE:Child record &1 of &2 cannot be serialized", child.getName(), getName());
         stream.write((char) 24);
         stream.write(child.getName());
         ((FndRecord) child).formatBuffer(stream);
      }
      stream.write((char) 26);
   }

   /**
    * Reads the items of a record body up to and including 26; the leading 27 has already been
    * read. A typed attribute (23), an untyped attribute (21) or a child FndRecord
    * ([22 TOKEN] 27) follows each 24 NAME; other delimiters are skipped.
    */
   public void parseBuffer(FndTokenReader stream) throws ParseException
   {
      char ch = stream.getDelimiter();
      while (ch != (char) 26)
      {
         if (ch == (char) 24)
         {
            String name = stream.getToken();
            ch = stream.getDelimiter();
            if (ch == (char) 23)
            {
               FndAttribute attr = FndAttributeInternals.newAttribute(stream.getToken(), name);
               FndAttributeInternals.parse(attr, stream);
               addAttribute(attr);
            }
            else if (ch == (char) 21)
               addAttribute(FndAttributeInternals.newAttribute(FndAttributeType.UNKNOWN, name, stream.getToken()));
            else
            {
               if (ch == (char) 22)
               {
                  stream.getToken();
                  ch = stream.getDelimiter();
               }
               if (ch == (char) 27)
               {
                  FndRecord child = new FndRecord(name);
                  child.parseBuffer(stream);
                  FndRecordInternals.addRecord(this, child);
               }
            }
         }
         ch = stream.getDelimiter();
      }
   }

   /**
    * Returns the number of characters formatBuffer writes for the record.
    */
   public int serializedSize()
   {
      int size = 2;
      for (int i = 0; i < getAttributeCount(); i++)
      {
         FndAttribute attr = getAttribute(i);
         if (attr.exist())
         {
            size += 2 + attr.getName().length() + attr.getType().getName().length();
            size += attr.isNull() ? 1 : 1 + attr.toString().length();
         }
      }
      Iterator children = records();
      while (children.hasNext())
      {
         FndAbstractRecord child = children.next();
         size += 1 + child.getName().length();
         if (child instanceof FndRecord)
            size += ((FndRecord) child).serializedSize();
      }
      return size;
   }
}
