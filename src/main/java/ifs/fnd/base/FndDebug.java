/*
 * Turns records, attributes, conditions and simple arrays into indented multi-line text and writes
 * it to the thread's debug logger, and maps on/off debug switches onto logger levels. The public
 * writing methods first look up a logger through findDebugLogger and write nothing when none is
 * found. The isDebug...On checks also store the logger they found on the thread's loggers, so
 * later lookups pick it first. Text is built by formatLine, which fills the &1 to &5 placeholders
 * and puts the current indent in front. The indent is a per-thread column count that recursive
 * formatting raises and lowers in matched push and pop pairs, and formatDebugRecord and
 * debugContext reset it to zero around their work.
 */
package ifs.fnd.base;

import ifs.fnd.internal.FndAttributeInternals;
import ifs.fnd.internal.FndRecordInternals;
import ifs.fnd.log.LogMgr;
import ifs.fnd.log.Logger;
import ifs.fnd.log.ThreadLoggers;
import ifs.fnd.record.FndAbstractAggregate;
import ifs.fnd.record.FndAbstractArray;
import ifs.fnd.record.FndAbstractRecord;
import ifs.fnd.record.FndAlpha;
import ifs.fnd.record.FndArray;
import ifs.fnd.record.FndAttribute;
import ifs.fnd.record.FndAttributeType;
import ifs.fnd.record.FndBinary;
import ifs.fnd.record.FndCompoundReference;
import ifs.fnd.record.FndCondition;
import ifs.fnd.record.FndDetailCondition;
import ifs.fnd.record.FndQueryOperator;
import ifs.fnd.record.FndQueryRecord;
import ifs.fnd.record.FndSimpleArray;
import ifs.fnd.record.FndSimpleCondition;
import ifs.fnd.record.serialization.FndBufferUtil;
import ifs.fnd.record.serialization.FndUtil;
import ifs.fnd.service.IfsProperties;
import ifs.fnd.util.Log;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.SortedMap;
import java.util.TreeMap;

/**
 * Debug output helpers for records, attributes and conditions.
 */
public final class FndDebug
{
   private static final boolean NEW_FORMAT    = true;
   /**
    * Number of spaces each pushDebugIndent adds and each popDebugIndent removes.
    */
   private static final int     indentWidth     = 3;
   /**
    * A shared run of 600 spaces that indent() slices, so the indent can reach at most 600 columns,
    * which is 200 nested levels of three.
    */
   private final static StringBuilder indentStr = createIndentBuffer();
   /**
    * Current indent in columns for each thread, starting at zero.
    */
   private static final ThreadLocal<Integer> indentValue = ThreadLocal.withInitial(() -> 0);

   // Maximum length of a formatted array before it is truncated
   private static final int MAX_LINE_SIZE = 2000;

   // Maximum size of array element
   private static final int MAX_ELEM_SIZE = 500;

   // Turn on all debugging when the fnd.debug property is set
   static
   {
      // The property is read once, when the class loads, with false when it is unset; setting it
      // has the same effect as calling setDebugAll(true).
      if (IfsProperties.getProperty("fnd.debug", false))
         setDebugAll(true);
   }

   /**
    * Builds the 600-space buffer that indent() takes its prefix from.
    */
   private static StringBuilder createIndentBuffer()
   {
      StringBuilder buf = new StringBuilder();

      for (int i = 0; i < 600; i++)
         buf.append(" ");

      return buf;
   }


   private FndDebug()
   {
    //suppress creation of an instance
   }

   /**
    * Sets the Log processing on or off.
    */
   public static void setLog(boolean on)
   {
      // Sets the main switch of the Log utility, which log and isLogOn also use.
      Log.setMainSwitch(on);
   }

   public static boolean isLogOn()
   {
      return Log.on();
   }


   public static void log(String msg)
   {
      Log.log(msg);
   }


   public static boolean isDebugOn()
   {
      // True when findDebugLogger finds a logger, which is the same test the writing methods make
      // before they format anything.
      return findDebugLogger() != null;
   }


   /**
    * Picks the logger that debug output goes to. The logger stored by the last positive
    * isDebug...On check wins if its debug flag is set. Otherwise the first category whose level is
    * 4 is taken, in the order application, database, call sequence, request, response; 4 is the
    * level debugFlagToLevel gives for on. Null means nothing is written.
    */
   private static Logger findDebugLogger()
   {
      ThreadLoggers loggers = LogMgr.getThreadLoggers();
      Logger logger = loggers.getLastCheckedLogger();
      if (logger != null && logger.debug)
         return logger;
      if (loggers.getApplicationLevel() == 4)
         return loggers.getApplicationLogger();
      if (loggers.getDatabaseLevel() == 4)
         return loggers.getDatabaseLogger();
      if (loggers.getCallSequenceLevel() == 4)
         return loggers.getCallSequenceLogger();
      if (loggers.getRequestLevel() == 4)
         return loggers.getRequestLogger();
      if (loggers.getResponseLevel() == 4)
         return loggers.getResponseLogger();
      return null;
   }


   public static boolean isDebugApplicationCodeOn()
   {
      // A positive check also stores this logger as the thread's last checked logger, so the next
      // debug call writes to it ahead of the level-based search.
      ThreadLoggers loggers = LogMgr.getThreadLoggers();
      Logger logger = loggers.getApplicationLogger();
      if (logger.debug)
         loggers.setLastCheckedLogger(logger);
      return logger.debug;
   }

   public static boolean isDebugCallSequenceOn()
   {
      // Follows the same pattern as isDebugApplicationCodeOn, for the call sequence logger.
      ThreadLoggers loggers = LogMgr.getThreadLoggers();
      Logger logger = loggers.getCallSequenceLogger();
      if (logger.debug)
         loggers.setLastCheckedLogger(logger);
      return logger.debug;
   }

   public static boolean isDebugDbAccessOn()
   {
      // This check tests the database logger's trace flag instead of debug, and it stores the
      // logger only when trace is on.
      ThreadLoggers loggers = LogMgr.getThreadLoggers();
      Logger logger = loggers.getDatabaseLogger();
      if (logger.trace)
         loggers.setLastCheckedLogger(logger);
      return logger.trace;
   }

   public static boolean isDebugSkeletonArgumentsOn()
   {
      // Skeleton arguments are checked against the request logger.
      ThreadLoggers loggers = LogMgr.getThreadLoggers();
      Logger logger = loggers.getRequestLogger();
      if (logger.debug)
         loggers.setLastCheckedLogger(logger);
      return logger.debug;
   }

   public static boolean isDebugStubArgumentsOn()
   {
      // Stub arguments are checked against the response logger.
      ThreadLoggers loggers = LogMgr.getThreadLoggers();
      Logger logger = loggers.getResponseLogger();
      if (logger.debug)
         loggers.setLastCheckedLogger(logger);
      return logger.debug;
   }


   /**
    * Maps a switch to a logger level: on gives 4, the level findDebugLogger looks for, and off
    * gives -1.
    */
   static int debugFlagToLevel(boolean on)
   {
      return on ? 4 : -1;
   }


   /**
    * Turns full debug mode on or off.
    */
   public static void setDebugAll(boolean on)
   {
      // Sets the default level for every category at once through LogMgr; each setter below
      // changes a single category.
      LogMgr.setDefaultLevel(debugFlagToLevel(on));
   }


   /**
    * Turns debug mode for application code on or off.
    */
   public static void setDebugApplicationCode(boolean on)
   {
      LogMgr.setDefaultApplicationLevel(debugFlagToLevel(on));
   }


   /**
    * Turns debug mode for call sequence code on or off.
    */
   public static void setDebugCallSequence(boolean on)
   {
      LogMgr.setDefaultCallSequenceLevel(debugFlagToLevel(on));
   }


   /**
    * Turns debug mode for database access on or off.
    */
   public static void setDebugDbAccess(boolean on)
   {
      LogMgr.setDefaultDatabaseLevel(debugFlagToLevel(on));
   }


   /**
    * Turns debug mode for skeleton arguments on or off.
    */
   public static void setDebugSkeletonArguments(boolean on)
   {
      // Skeleton arguments are controlled by the request category.
      LogMgr.setDefaultRequestLevel(debugFlagToLevel(on));
   }


   /**
    * Turns debug mode for stub arguments on or off.
    */
   public static void setDebugStubArguments(boolean on)
   {
      // Stub arguments are controlled by the response category.
      LogMgr.setDefaultResponseLevel(debugFlagToLevel(on));
   }


   /**
    * Formatted text reaches a logger only through this method.
    */
   private static void printDebug(Logger logger,String msg)
   {
      logger.debug(msg);
   }


   /**
    * Push one level indent one each following debug line.  Every push should
    * have an appropriate pop to limit the depth of the indentation.  Use to improve
    * the readability of the trace when complex objects span over multiple lines.
    * @see #popDebugIndent()
    */
   public static void pushDebugIndent()
   {
      // Each thread keeps its own indent, so threads debugging at once do not move each other's.
      indentValue.set(indentValue.get() + indentWidth);
   }


   /**
    * Pop one level of indent on each following debug line.  Every pop should
    * have an equivalent push.
    * Pop on empty stack has no effect.
    * @see #pushDebugIndent()
    */
   public static void popDebugIndent()
   {
      // A pop that would go below zero is refused, so an extra pop leaves the indent at zero
      // rather than negative.
      int  n = indentValue.get() - indentWidth;

      if (n >= 0)
         indentValue.set(n);
   }


   /**
    * Resets the indent to zero.
    */
   public static void resetDebugIndent()
   {
      indentValue.set(0);
   }


   /**
    * Return a string for the current indent value.
   */
   public static String indent()
   {
      // Returns as many spaces as the thread's indent; after two pushes this is six spaces.
      return indentStr.substring(0,indentValue.get());
   }


   /**
    * Writes a debug line to trace.
    */
   public static void debug(String line)
   {
      // The one-argument form fills &1 with the word NoParameter, so a line that still holds &1
      // shows that word, while the other placeholders become empty.
      debug(line, "NoParameter", "", "", "", "");
   }


   /**
    * Writes a debug line to trace.
    */
   public static void debug(String line, String arg1)
   {
      // Missing arguments are passed as empty strings, so placeholders that have no argument
      // disappear from the line.
      debug(line, arg1, "", "", "", "");
   }

   /**
    * Writes a debug line to trace.
    */
   public static void debug(String line, String arg1, String arg2)
   {
      debug(line, arg1, arg2, "", "", "");
   }

   /**
    * Writes a debug line to trace.
    */
   public static void debug(String line, String arg1, String arg2, String arg3)
   {
      debug(line, arg1, arg2, arg3, "", "");
   }

   /**
    * Writes a debug line to trace.
    */
   public static void debug(String line, String arg1, String arg2, String arg3, String arg4)
   {
      debug(line, arg1, arg2, arg3, arg4, "");
   }

   /**
    * Writes a debug line to trace.
    */
   public static void debug(String line, String arg1, String arg2, String arg3, String arg4, String arg5)
   {
      // Every overload ends in the seven-argument form with false as the last argument.
      debug(line, arg1, arg2, arg3, arg4, arg5, false);
   }


   private static String formatLine(String line, String arg1, String arg2, String arg3, String arg4, String arg5)
   {
     // The default form adds a trailing newline, which the multi-line record and context output
     // needs to separate its lines.
     return formatLine(line, arg1, arg2, arg3, arg4, arg5, true);
   }


   /**
    * The indent goes only at the very start, so argument text that holds newlines, such as a
    * nested condition, keeps its own indent on its later lines. For example, "&1 (&2) = &3" with
    * NAME/SET, Text and abc at indent 3 gives "   NAME/SET (Text) = abc", plus a newline when
    * appendNewLine is set.
    */
   private static String formatLine(String line, String arg1, String arg2, String arg3, String arg4, String arg5, boolean appendNewLine)
   {
      StringBuilder message = new StringBuilder(line);

      message = formatMessage(message, arg1, arg2, arg3, arg4, arg5);
      message.insert(0, indent());
      if (appendNewLine)
          message.append('\n');

      return message.toString();
   }


   /**
    * Replaces markers in turn, &1 first and &5 last, each time working on the text as changed so
    * far. For a found marker, its two characters are deleted and the matching argument is inserted
    * in their place, while a null argument just removes the marker. Only the first occurrence of
    * each marker is replaced, and a marker that is not found is skipped.
    */
   private static StringBuilder formatMessage(StringBuilder message, String arg1, String arg2, String arg3, String arg4, String arg5)
   {
      for (int i = 1; i < 6; i++)
      {
         StringBuilder val = new StringBuilder("&");
         val.append(i);

         int index = message.toString().indexOf(val.toString());
         if (index >= 0)
         {
            message.delete(index, index + 2);
            switch (i)
            {
               case 1 :
                  if (arg1 != null) message.insert(index, arg1);
                  break;
               case 2 :
                  if (arg2 != null) message.insert(index, arg2);
                  break;
               case 3 :
                  if (arg3 != null) message.insert(index, arg3);
                  break;
               case 4 :
                  if (arg4 != null) message.insert(index, arg4);
                  break;
               case 5 :
                  if (arg5 != null) message.insert(index, arg5);
                  break;
               default:
                  break;
            }
         }
      }

      return message;
   }


   /**
    * Writes a debug line to trace.
    */
   public static void debug(String line, String arg1, String arg2, String arg3, String arg4, String arg5, boolean toStdOut)
   {
      // Formatting happens only after a logger is found, so nothing is built when debugging is
      // off; a single line gets no trailing newline.
      Logger logger = findDebugLogger();
      if (logger != null)
         printDebug(logger, formatLine(line, arg1, arg2, arg3, arg4, arg5, false));
   }


   /**
    * Writes a generic debug attribute line to trace.
    */
   public static void debugAttribute( FndAttribute att )
   {
      // A null attribute value is shown as Null instead of its string form.
      debug(  "ATTRIBUTE: &1 Value: &2 TYPE: &3 STATUS: &4",
              att.getName(), att.isNull()?"Null":att.toString(), att.getType().toString(), att.getState() );
   }

   public static void increaseCorbaCallCounter(int value)
   {
      // Adds value to a named counter kept by FndContext; the three counter methods differ only in
      // the counter name.
      FndContext.increaseCounter("CORBA_CALL", value);
   }

   public static void increaseSqlFetchCounter(int value)
   {
      FndContext.increaseCounter("SQL_FETCH", value);
   }

   public static void increaseSqlStmtCounter(int value)
   {
      FndContext.increaseCounter("SQL_STATEMENT", value);
   }

   /**
    * Debugs an array-record (Fnd_View).
    */
   public static void debugArrayRecord( FndAbstractArray arr )
   {
      // The view record is built and formatted only when a debug logger exists.
      Logger logger = findDebugLogger();
      if (logger != null)
         printDebug(logger,formatDebugArrayRecord(arr));
   }

   /**
    * Debugs a query record along with the result array-record (Fnd_View).
    */
   public static void debugQueryRecord( FndQueryRecord record, FndAbstractArray result )
   {
      Logger logger = findDebugLogger();
      if (logger != null)
         printDebug(logger,formatDebugQueryRecord(record, result));
   }

   /**
    * Writes a debug line to trace showing the contents of this record.
    */
   public static void debugRecord( FndAbstractRecord record )
   {
      // A null record writes nothing here, whereas formatDebugRecord would return <NULL>.
      if (record != null)
      {
         Logger logger = findDebugLogger();
         if (logger != null)
            printDebug(logger,formatDebugRecord(record));
      }
   }


   /**
    * Format the array record (Fnd_View) off the given array.
    */
   public static String formatDebugArrayRecord( FndAbstractArray arr )
   {
      // create the array view record
      FndAbstractRecord arrayView = FndBufferUtil.createArrayView( arr.newRecord() );

      // add the elements in the array
      FndAttributeInternals.load((FndArray)arrayView.getAttribute("ARR"), FndAttributeInternals.getInternalRecords(arr));

      // The array's records were copied into the ARR attribute of a view made from a new record of
      // the array's own type, so the whole array prints as one Fnd_View with numbered elements.
      return formatDebugRecord(arrayView);
   }


   /**
    * Format the query record (Fnd_View) along with the result array-record off the given array.
    */
   public static String formatDebugQueryRecord( FndQueryRecord record, FndAbstractArray result)
   {
      // add the elements in the array
      FndAttributeInternals.load((FndArray)record.getAttribute("RESULT"), FndAttributeInternals.getInternalRecords(result));
      
      // The result rows must be loaded before formatting and the RESULT attribute reset
      // afterwards. This order leaves the caller's query record without the rows that were added
      // only so they could be shown.
      String str = formatDebugRecord(record);
      
      // clear the array record
      ((FndArray)record.getAttribute("RESULT")).reset();
      
      return str;
   }


   /**
    * Returns a String describing the Record.
    */
   public static String formatDebugRecord( FndAbstractRecord record )
   {
      if ( record == null )
      {
         return "<NULL>";
      }
      else
      {
         // The thread's indent is cleared before and after formatting. Nested output then starts at
         // column zero, and no indent is left over for later debug lines.
         resetDebugIndent();
         // -1 selects the top-level header line, which has no element number.
         StringBuilder message =  debugRecord(record, -1, "","");
         resetDebugIndent();
         return message.toString();
      }
    }


   public static void debugContext( FndAbstractRecord record, Logger  logger )
   {
      if (logger != null)
      {
         // Unlike formatDebugRecord, this method does nothing when the logger is null.
         resetDebugIndent();
         StringBuilder message = formatContext(record);
         printDebug(logger, message.toString());
         resetDebugIndent();
      }
   }


   private static String attributeType(FndAttribute attr)
   {
      // Gives the type name followed by markers; for example, a dirty attribute whose
      // invalid-value info is x reads as its type name followed by (DIRTY) (INVALID: x).
      String name = attr.getType().getName();
      
      if (attr.isDirty())
         name += " (DIRTY)";

      String info = attr.getInvalidValueInfo();
      if (info != null)
      {
         name += " (INVALID: " + info + ")";
      }
      return name;
   }


   private static String attributeName(FndAttribute attr)
   {
      // Adds the state after a slash, as in NAME/state, and leaves the bare name when the state is
      // the empty string.
      String name = attr.getName();
      String state = attr.getState();
      return name + ("".equals(state) ? "" : "/" + state);
   }


   /**
    * Recursive worker behind formatDebugRecord. It writes a header line, then one CONDITION line
    * for each condition record, then each attribute one level deeper, and finally the references.
    * Each nested record or array element is written by a recursive call inside a push and pop
    * pair, so the indent on return equals the indent on entry. An itemNo below zero gives the
    * top-level header; otherwise the header shows the element number and parentName.arrayType.
    */
   private static StringBuilder debugRecord( FndAbstractRecord record, int itemNo, String parentName, String arrayType)
   {
      StringBuilder debugMessage = new StringBuilder();

      // A null state prints as empty text, and a dirty record gets (DIRTY) in front of its state.
      String state = record.getState() == null ? "" : record.getState().toString();
      if (record.isDirty())
         state = "(DIRTY) " + state;
      
      String identity = FndRecordInternals.getIdentity(record);
      if (identity != null)
         identity = " identity=" + identity;
      else
         identity = "";

      // Callers pass element numbers as index plus one, so the first element reads 1:NAME
      // (Fnd_View) state element of PARENT.ARRAY.
      if (itemNo < 0)
         debugMessage.append(formatLine("&1 (Fnd_View) &2 " + identity, record.getName(), state, "", "", ""));
      else
         debugMessage.append(formatLine("&1:&2 (Fnd_View) &3 element of &4.&5 " + identity, String.valueOf(itemNo), record.getName(), state, parentName, arrayType));

      FndAbstractRecord.Iterator records = record.records();
      while(records.hasNext())
      {
         FndAbstractRecord c = records.next();
         // Only condition records are printed here; other records returned by records() do not
         // appear in this output.
         if( c instanceof FndCondition || c instanceof FndSimpleCondition )
         {
            debugMessage.append(formatLine("CONDITION:&1", debugAdditionalCondition(c).toString(), "", "", "", ""));
         }
      }

      pushDebugIndent();
      
      int attrCount = record.getAttributeCount();
      FndAttribute element;

      // Sorting attributes by name: simple attributes first, aggregates second, arrays last

      Iterator<FndAttribute> i = null;
      // Keys start with A+ for simple attributes, G+ for aggregates and V+ for arrays, so the
      // TreeMap's string order puts the groups in that order and sorts by name inside each group.
      // The index appended to the name keeps two attributes with the same name from overwriting
      // each other; for example, attribute ID at index 0 gets the key A+ID+0.
      SortedMap<String, FndAttribute> map = new TreeMap<String, FndAttribute>();

      for( int l = 0; l < attrCount; l++)
      {
         element = record.getAttribute(l);

         String key = element.getName()+"+"+l;
         if (element.isVector())
            key = "V+"+key;
         else if (element.getType().equals(FndAttributeType.AGGREGATE))
            key = "G+"+key;
         else
            key = "A+"+key;
         map.put(key, element);
      }

      i = map.values().iterator();
      
      for (int l = 0 ; l < attrCount ; l++)
      {
         if (!i.hasNext())
         {
            debugMessage.append(">>> NO MORE ATTRIBUTES!!! <<<\n");
            continue;
         }

         element = i.next();
         // The checks run in a fixed order: arrays, simple arrays, non-existent, null value, then
         // by type. An attribute that does not exist or holds null is therefore reported as such
         // before any type-specific formatting runs.
         if( element.isVector() )
         {
            if( element.exist() )
            {
               FndAbstractArray elementVector = (FndAbstractArray)element;
               
               debugMessage.append(formatLine("&1 (&2) (&3 elements):", attributeName(element), attributeType(element), String.valueOf(elementVector.size()), "", ""));
               // Each element is printed one level deeper than the array's own line and is
               // numbered from 1.
               for(int j = 0; j < elementVector.size(); j++)
               {
                  pushDebugIndent();
                  debugMessage.append(debugRecord(FndAttributeInternals.internalGet(elementVector, j ), j+1, record.getName(), element.getName()).toString());
                  popDebugIndent();
               }
            }
            else
            {
               debugMessage.append(formatLine("&1 (Array) Non_Existent", attributeName(element), "", "", "", ""));
            }
         }
         else if (element instanceof FndSimpleArray)
         {
            debugSimpleArray(debugMessage, (FndSimpleArray)element);
         }
         else if (!element.exist())
         {
            debugMessage.append(formatLine("&1 (&2) Non_Existent", attributeName(element), attributeType(element), "", "", ""));
         }
         else if (FndAttributeInternals.internalGetValue(element) == null)
         {
            debugMessage.append(formatLine("&1 (&2) Null", attributeName(element), attributeType(element), "", "", ""));
         }
         else if (element.getType().equals(FndAttributeType.AGGREGATE))
         {
            FndAbstractRecord elementRecord = FndAttributeInternals.internalGetRecord((FndAbstractAggregate)element);
            debugMessage.append(formatLine("&1 (&2):", attributeName(element), attributeType(element), "", "", ""));
            pushDebugIndent();
            // An aggregate's record is printed in top-level form, with -1 as the element number,
            // one level below its attribute line.
            debugMessage.append(debugRecord( elementRecord, -1, elementRecord.getName(), elementRecord.getName() ).toString());
            popDebugIndent();
         }
         else if (element.getType().equals(FndAttributeType.ENUMERATION))
         {
            String value = element.toString();
            debugMessage.append(formatLine("&1 (&2) = &3", attributeName(element), attributeType(element), value, "", ""));
         }
         else if (element.getType().equals(FndAttributeType.BINARY))
         {
            // Only the first 16 bytes are shown as hex, with ... appended when there are more; a
            // 40-byte value prints 16 bytes of hex, then ..., then (40 bytes).
            byte[] data = ((FndBinary)element).getValue();
            byte[] head = new byte[data.length<=16?data.length:16];
            System.arraycopy(data, 0, head, 0, head.length);
            String value = FndUtil.toHexText(head);
            if (data.length > head.length)
               value += "...";
            debugMessage.append(formatLine("&1 (&2) = 16#&3# (&4 bytes)", attributeName(element), attributeType(element), value, Integer.toString(data.length), ""));
         }
         else // Some other datatype than FndEnumeration
         {
            String value;

            // Encrypted attributes are printed in encrypted form. If encryption fails, the whole
            // formatting stops with a runtime exception that names the attribute and the record.
            if (FndAttributeInternals.internalGetValue(element) == null)
               value = null;
            else if (element.getMeta().isEncrypted())
            {
               try
               {
                  value = FndAttributeInternals.encryptString(FndAttributeInternals.internalGetValue(element).toString());
               }
               catch (EncryptionException e)
               {
                  throw new IfsRuntimeException(e, Texts.ENCRYPTERROR, element.getName(), record.getName(), e.getMessage());
               }
            }
            else
               value = FndAttributeInternals.internalGetValue(element).toString();
             debugMessage.append(formatLine("&1 (&2) = &3", attributeName(element), attributeType(element), value, "", ""));             
         }
      }
      
      // References are written before the final pop, so they line up with the attributes.
      debugReferences(record, debugMessage);
      
      popDebugIndent();
      return debugMessage;
   }


   /**
    * Renders a condition record as text in parentheses. A simple condition collects its NAME, each
    * VALUE, OPERATOR, OPERAND and OPERAND2 attributes, then picks a layout by operator. An
    * FndCondition puts its recursively rendered left and right sides around its category. A detail
    * condition prints its category with the detail record below it. Any other record type gives
    * null.
    */
   private static StringBuilder debugAdditionalCondition( FndAbstractRecord record )
   {
      if( record instanceof FndSimpleCondition )
      {
         String condName = "";
         // This is a list because a condition can carry several VALUE attributes, as IN and
         // BETWEEN use.
         List<String>   condValue = new ArrayList<String>();
         FndAlpha condOperator = null;
         FndAttribute operand  = null;
         FndAttribute operand2 = null;
         int attrCount = record.getAttributeCount();
         FndAttribute element;
         for( int l = 0; l < attrCount; l++ )
         {
            element = record.getAttribute(l);
            switch (element.getName())
            {
               case "NAME" : 
                  condName = element.toString();
                  break;
               case "VALUE" : 
                  // Null values are kept as null entries, so positions in the list still match the
                  // order of the VALUE attributes.
                  Object attrValue = FndAttributeInternals.internalGetValue(element);
                  if (attrValue == null)
                     condValue.add( null );
                  else
                     condValue.add( attrValue.toString() );
                  break;
               case "OPERATOR" :
                  condOperator = (FndAlpha)element;
                  break;
               case "OPERAND" :
                  operand = element;
                  break;
               case "OPERAND2" :
                  operand2 = element;
                  break;
            }
         }
         // A BETWEEN with an operand compares against attributes and marks each one with a colon,
         // as in (:NAME :OPERAND op :OPERAND2). Without an operand, the first two values are the
         // bounds, so that form expects at least two VALUE entries.
         if( FndQueryOperator.isBetweenOperator(condOperator) )
         {
            if( operand!=null )
            {            
               return( formatMessage( new StringBuilder("(:&1 :&2 &3 :&4)"),condName,operand.toString(),condOperator.getValue(),operand2.toString(),"") );            
            }
            else
            {
               return( formatMessage( new StringBuilder("(&1 &2 &3 &4)"),condName,condValue.get(0),condOperator.getValue(),condValue.get(1),"") );            
            }
         }
         else if( FndQueryOperator.isInOperator(condOperator) )
         {
            // IN joins all values with commas; a null first value becomes empty text and later
            // nulls become the word null. Values a, b and c give (NAME op [a,b,c]).
            StringBuilder value = new StringBuilder(!condValue.isEmpty() && condValue.get(0)!=null?condValue.get(0):"");
            for( int l=1; l<condValue.size(); l++ )
               value.append(",").append(condValue.get(l));            
            return( formatMessage( new StringBuilder("(&1 &2 [&3])"),condName,condOperator.getValue(),value.toString(),"","") );            
         }
         else if( FndQueryOperator.isLikeOperator(condOperator)&&condValue.size()==2 )
         {            
            // LIKE gets this layout only with exactly two values, the second shown in brackets
            // after the quoted pattern; any other count falls through to the general layout.
            return( formatMessage( new StringBuilder("(&1 &2 '&3' [&4])"),condName,condOperator.getValue(),condValue.get(0),condValue.get(1),"") );            
         }
         else
         {            
            // With an operand, the right side is an attribute name with a colon in front;
            // otherwise the first value is used, and a missing or null value prints as Null.
            if( operand!=null )
            {            
               return( formatMessage( new StringBuilder("(:&1 &2 :&3)"),condName,condOperator.getValue(),operand.toString(),"","") );            
            }
            else
            {
               if (condValue.isEmpty())
                  return( formatMessage( new StringBuilder("(&1 &2 &3)"),condName,condOperator.getValue(),"Null","","") );
               else
               {
                  String condValueStr;
                  if (condValue.get(0) != null)
                     condValueStr = condValue.get(0);
                  else
                     condValueStr = "Null";
                  return(formatMessage(new StringBuilder("(&1 &2 &3)"), condName, condOperator.getValue(), condValueStr, "", "") );            
               }
            }
         }
      }
      else if( record instanceof FndDetailCondition )
      {
         StringBuilder debugMessage = new StringBuilder();
         String category = record.getAttribute("CATEGORY").toString();
         // The detail record is printed through debugRecord one level deeper. The current indent
         // is then appended, so any text that follows continues at this level.
         FndAbstractRecord detail = (FndAbstractRecord)FndAttributeInternals.internalGetValue(record.getAttribute("DETAIL"));
         debugMessage.append(category).append("\n");
         pushDebugIndent();
         debugMessage.append(debugRecord(detail, -1, record.getName(), detail.getName()).toString());
         popDebugIndent();
         debugMessage.append(indent());
         return( debugMessage );
      }
      else if( record instanceof FndCondition )
      {
         FndCondition cond = (FndCondition)record;
         FndAbstractRecord left  = (FndAbstractRecord)FndAttributeInternals.internalGetValue(cond.left);
         FndAbstractRecord right = (FndAbstractRecord)FndAttributeInternals.internalGetValue(cond.right);
         // Both sides are rendered recursively, so nested conditions produce nested parentheses,
         // with this condition's category between its two sides.
         return( formatMessage(  new StringBuilder("(&1 &2 &3)"),debugAdditionalCondition(left).toString(),cond.category.getValue(),debugAdditionalCondition(right).toString(),"","" ) );
      }
      else
      {
         // Unknown condition type
         return null;
      }
   }



   /**
    * Formats a context record as numbered lines, one level deeper than the caller. Simple
    * attributes are numbered from 1 in the form n:$NAME:TYPE = value. An array attribute gets a
    * header line, and each of its elements is formatted by a recursive call one more level deeper.
    * Child records follow, numbered after the simple attributes.
    */
   private static StringBuilder formatContext( FndAbstractRecord record )
   {
      int i = 0;
      StringBuilder debugMessage = new StringBuilder();
      pushDebugIndent();

      int attrCount = record.getAttributeCount();

      FndAttribute element;

      for( int l = 0 ; l < attrCount ; l++ )
      {
         element = record.getAttribute(l);
         if( element.isVector() )
         {
            FndAbstractArray elementVector = (FndAbstractArray)element;
            debugMessage.append(formatLine("&1 (Array) (&2 elements):", element.getName(), String.valueOf(elementVector.size()), "", "", ""));
            for(int j = 0; j < elementVector.size(); j++)
            {
               pushDebugIndent();
               debugMessage.append(formatContext(FndAttributeInternals.internalGet(elementVector, j)).toString());
               popDebugIndent();
            }
         }
         else // Simple Attribute
         {
            String value;
            if (FndAttributeInternals.internalGetValue(element) == null)
               value="Null";
            else
            {
               value=FndAttributeInternals.internalGetValue(element).toString();
               // An OUTPUT value of 20 or more characters is cut to its first 20 characters
               // followed by its size, and a PASSWORD value is replaced by asterisks.
               if( (element.getName().trim().equalsIgnoreCase("OUTPUT")) && (value.length() >= 20) )
                  value=formatLine("&1 ......[Size=&2]", value.substring(0,20), String.valueOf(value.length()), "", "", "") ;                 
               else if (element.getName().equals("PASSWORD"))
                  value = "*********";
            }
            
            // The type suffix, including its ":", is left out for UNKNOWN types. Simple attributes
            // are numbered from 1 in order.
            debugMessage.append(formatLine("&1:$&2&3&4 = &5", String.valueOf(++i), element.getName(), element.getType() == FndAttributeType.UNKNOWN ? "" : ":", element.getType() == FndAttributeType.UNKNOWN ? "" : element.getType().toString(), value) );
         }
      }

      
      // Child records continue the numbering after the last simple attribute: with three simple
      // attributes, the first child record is numbered 4. Array attributes take no number.
      int k = 0;
      FndAbstractRecord.Iterator records = record.records();
      while(records.hasNext())
      {
         FndAbstractRecord elementRecord = records.next();
         debugMessage.append(formatLine("&1:&2&3=", String.valueOf(i + k + 1), "$", elementRecord.getName(), "", ""));
         debugMessage.append(formatContext(elementRecord).toString());
         k++;
      }
      
      popDebugIndent();
      return debugMessage;
   }


   /**
    * Lists a record's compound references inside the record dump, marking the primary and parent
    * keys. The loop runs one step past the reference count so that a parent key not among the
    * references is printed too. That extra step is skipped when the parent key was already seen,
    * and it stops when there is no parent key. For example, with two references and neither of
    * them the parent key, three lines are written, the third for the parent key.
    */
   private static void debugReferences(FndAbstractRecord rec, StringBuilder buf)
   {
      int count = rec.getCompoundReferenceCount();
      if (count == 0)
         return;      

      buf.append(formatLine("References (&1):", String.valueOf(count), "", "", "", ""));
      pushDebugIndent();

      boolean hasOwnParentKey = false;
      for (int i = 0; i <= count; i++)
      {
         if (i == count && hasOwnParentKey)
            break;
         FndCompoundReference ref = (i < count) ? rec.getCompoundReference(i) : rec.getParentKey();
         if (ref == null)
            break;

         FndAttribute.Iterator refIterator = ref.iterator();
         StringBuilder attrList = new StringBuilder();
         while(refIterator.hasNext())
         {
            FndAttribute att = refIterator.next();
            if( attrList.length() > 0 )
               attrList.append(", ");

            FndAbstractRecord parent = att.getParentRecord();
            // An attribute that belongs to another record is qualified with that record's type, as
            // in TYPE.NAME.
            if (parent != null && !parent.equals(rec))
               attrList.append(parent.getType()).append(".");
            attrList.append(att.getName());
         }
         String isA = "";
         // A reference that is both primary and parent key gets both markers, and it also counts
         // as the parent key already printed.
         if (ref == rec.getPrimaryKey() && ref == rec.getParentKey())
         {
            isA = " Primary_Key, Parent_Key";
            hasOwnParentKey = true;
         }
         else if (ref == rec.getPrimaryKey())
            isA = " Primary_Key";
         else if (ref == rec.getParentKey())
         {
            isA = " Parent_Key";
            hasOwnParentKey = true;
         }
         buf.append(formatLine("&1 (&2)&3", ref.getName(), attrList.toString(), isA, "", ""));
      }
      popDebugIndent();
   }
   
   
   /**
    * Writes the compound references of the given record, with their attribute values,
    * to the debug log.
    * 
    * @param rec the <code>FndAbstractRecord</code>
    */
   public static void debugReferences( FndAbstractRecord rec )
   {
      // Writes each reference with one line per attribute, showing its type, its name, and either
      // its value, Non_Existent or Null. Only the references counted by getCompoundReferenceCount
      // are listed, and a reference that is the parent key is marked as such. The whole block goes
      // to the logger as one message, and the pushes and pops are balanced.
      if (rec != null)
      {
         Logger logger = findDebugLogger();
         if (logger != null)
         {
            FndCompoundReference parentKey = rec.getParentKey();
            StringBuilder buf = new StringBuilder(256);    
            buf.append(formatLine("&1 references:", rec.getName(), "", "", "", ""));
            pushDebugIndent();
            for (int i = 0; i < rec.getCompoundReferenceCount(); i++)
            {
               FndCompoundReference ref = rec.getCompoundReference(i);
               buf.append(formatLine("&1&2", ref.getName(), (ref == parentKey) ? " (parent key)" : "", "", "", ""));
               pushDebugIndent();
               FndAttribute.Iterator refIterator = ref.iterator();
               while (refIterator.hasNext())
               {
                  FndAttribute att = refIterator.next();
                  String value = !att.exist() ? "Non_Existent" : att.isNull() ? "Null" : "= " + att.toString();
                  buf.append(formatLine("&1 &2 &3", att.getType().getName(), att.getName(), value, "", ""));                 
               }
               popDebugIndent();
            }
            popDebugIndent();
            printDebug(logger, buf.toString());
         }
      }
   }

   /**
    * Writes one line for a simple array: its element Java type, its name, and its formatted
    * values, or Non_Existent or Null. The element type selects the typed getter and the matching
    * formatter. A ParseException from a getter is wrapped in an IfsRuntimeException.
    */
   private static void debugSimpleArray(StringBuilder debugMessage, FndSimpleArray arr)
   {
      FndSimpleArray.ElementType elemType = arr.getElementType();
      String attrType = "SimpleArray of " + elemType.getJavaType();
      if (arr.isDirty())
         attrType += " (DIRTY)";
      String attrName = arr.getName();

      if (!arr.exist())
         debugMessage.append(formatLine("&1 &2 Non_Existent", attrType, attrName, "", "", ""));
      else if (arr.isNull())
         debugMessage.append(formatLine("&1 &2 Null", attrType, attrName, "", "", ""));
      else
      {
         String value;
         try
         {
            if (elemType == FndSimpleArray.STRING)
               value = formatStringArray(arr.getStringArray());
            else if (elemType == FndSimpleArray.DATE)
               value = formatDateArray(arr.getDateArray());
            else if (elemType == FndSimpleArray.DOUBLE)
               value = formatDoubleArray(arr.getDoubleArray());
            else if (elemType == FndSimpleArray.BOOLEAN)
               value = formatBooleanArray(arr.getBooleanArray());
            else if (elemType == FndSimpleArray.LONG)
               value = formatLongArray(arr.getLongArray());
            else if (elemType == FndSimpleArray.BINARY)
               value = formatBinaryArray(arr.getBinaryArray());
            else
               value = "Invalid FndSimpleArray.ElementType: " + elemType;
         }
         catch (ParseException e)
         {
            throw new IfsRuntimeException(e, Texts.SIMPLEARRAYCONVERSION, e.toString());
         }
         debugMessage.append(formatLine("&1 &2 = &3", attrType, attrName, value, "", ""));
      }
   }

   /**
    * Elements longer than 500 characters are cut to 500 and marked with ..., and null elements
    * print as null. The closing count always gives the full array length, even when the list was
    * cut short.
    */
   private static String formatStringArray(String[] arr)
   {
      if (arr == null)
         return "null";
      
      StringBuilder buf = new StringBuilder();
      buf.append('{');
      for (int i = 0; i < arr.length; i++)
      {
         if (!appendNextElement(buf, i))
            break;
         
         String value = arr[i];
         if (value == null)
            buf.append("null");
         else
         {
            if (value.length() > MAX_ELEM_SIZE)
               value = value.substring(0, MAX_ELEM_SIZE) + "...";
            buf.append(value);
         }
      }
      buf.append("} (").append(arr.length).append(" elements)");
      return buf.toString();
   }
   
   private static String formatDateArray(Date[] arr)
   {
      if (arr == null)
         return "null";
      
      // Dates are shown in the current context's timestamp format.
      SimpleDateFormat dateFormat = FndContext.getCurrentTimestampFormat();
      
      StringBuilder buf = new StringBuilder();
      buf.append('{');
      for (int i = 0; i < arr.length; i++)
      {
         if (!appendNextElement(buf, i))
            break;
         buf.append(arr[i] == null ? "null" : dateFormat.format(arr[i]));
      }
      buf.append("} (").append(arr.length).append(" elements)");
      return buf.toString();
   }
   
   private static String formatDoubleArray(double[] arr)
   {
      if (arr == null)
         return "null";
      
      StringBuilder buf = new StringBuilder();
      buf.append('{');
      for (int i = 0; i < arr.length; i++)
      {
         if (!appendNextElement(buf, i))
            break;
         buf.append(arr[i]);
      }
      buf.append("} (").append(arr.length).append(" elements)");
      return buf.toString();
   }
   
   private static String formatBooleanArray(boolean[] arr)
   {
      if (arr == null)
         return "null";
      
      StringBuilder buf = new StringBuilder();
      buf.append('{');
      for (int i = 0; i < arr.length; i++)
      {
         if (!appendNextElement(buf, i))
            break;
         buf.append(arr[i]);
      }
      buf.append("} (").append(arr.length).append(" elements)");
      return buf.toString();
   }
   
   private static String formatLongArray(long[] arr)
   {
      if (arr == null)
         return "null";
      
      StringBuilder buf = new StringBuilder();
      buf.append('{');
      for (int i = 0; i < arr.length; i++)
      {
         if (!appendNextElement(buf, i))
            break;
         buf.append(arr[i]);
      }
      buf.append("} (").append(arr.length).append(" elements)");
      return buf.toString();
   }
   
   private static String formatBinaryArray(byte[][] arr)
   {
      if (arr == null)
         return "null";
      
      StringBuilder buf = new StringBuilder();
      buf.append('{');
      for (int i = 0; i < arr.length; i++)
      {
         if (!appendNextElement(buf, i))
            break;
         
         byte[] data = arr[i];
         if (data == null)
            buf.append("null");
         else
         {
            // Each binary element is shown the same way as a binary attribute: up to 16 bytes of
            // hex between 16# and #, with ... when longer, followed by its byte length.
            byte[] head = new byte[data.length<=16?data.length:16];
            System.arraycopy(data, 0, head, 0, head.length);
            String value = FndUtil.toHexText(head);
            if (data.length > head.length)
               value += "...";
            buf.append("16#").append(value).append("# (").append(data.length).append(" bytes)");
         }
      }
      buf.append("} (").append(arr.length).append(" elements)");
      return buf.toString();
   }
   
   /**
    * Writes the separator, then decides whether to continue. The length check runs before an
    * element is written, so a line can exceed 2000 characters by up to one element; once it has,
    * ... is appended and the caller stops. For example, with 2010 characters already written, the
    * next element is not written and the text ends in , ... before the closing brace and count.
    */
   private static boolean appendNextElement(StringBuilder buf, int i)
   {
      if (i > 0)
         buf.append(", ");

      if (buf.length() > MAX_LINE_SIZE)
      {
         buf.append("...");
         return false;
      }
      return true;
   }
}
