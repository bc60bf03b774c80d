package ifs.fnd.base;

import ifs.fnd.base.capability.ApplicationCapability;
import ifs.fnd.capability.CapabilitySet;
import ifs.fnd.internal.FndAttributeInternals;
import ifs.fnd.internal.FndRecordInternals;
import ifs.fnd.log.LogMgr;
import ifs.fnd.log.Logger;
import ifs.fnd.log.LoggerOutput;
import ifs.fnd.log.ThreadLoggers;
import ifs.fnd.record.FndAbstractRecord;
import ifs.fnd.record.FndAttribute;
import ifs.fnd.record.FndAttributeType;
import ifs.fnd.record.FndBoolean;
import ifs.fnd.record.FndRecord;
import ifs.fnd.record.FndStorageType;
import ifs.fnd.record.FndText;
import ifs.fnd.record.IFndCustomFieldProvider;
import ifs.fnd.record.serialization.FndAutoString;
import ifs.fnd.record.serialization.FndRecordFormat;
import ifs.fnd.record.serialization.FndRecordSerialization;
import ifs.fnd.record.serialization.FndTokenReader;
import ifs.fnd.record.serialization.FndTokenWriter;
import ifs.fnd.record.serialization.FndUtil;
import ifs.fnd.sf.FndUserFeedback;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStreamWriter;
import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Random;
import java.util.Set;
import java.util.StringTokenizer;

/**
 * The FndContext contains information about the context of invocation of a
 * framework method. This information includes current request id, the ifs
 * default storage type, running and interactive mode, client and domain.
 * 
 */
public abstract class FndContext implements FndRecordSerialization, Serializable
{
   /** record objects (user errors, context, etc.) */
   protected List<? super FndAbstractRecord> records = new ArrayList<FndAbstractRecord>();

   /** attribute objects (Boolean, Numeric, etc.) */
   protected List<FndAttribute> attributes = new ArrayList<FndAttribute>();

   /**
    * Created on first use; parse always leaves one in place.
    */
   protected FndRecord appContext; 

   /** the sysContext. */
   protected FndRecord sysContext;
     
   /** errormsg. */
   protected FndRecord errormsg;
   
   /**
    * The USER_INFO record inside FND_CONTEXT, created by the first addUserInfo.
    */
   protected FndRecord userInfo;

   
   /** warningmsg. */   
   protected FndRecord warningmsg;

   /** debug information. */
   protected FndRecord debugInfo;

   /** counters information. */
   protected FndRecord counters;

   /** call_routing information. */
   protected FndRecord callRouting;
   
   /** serialization_mode. */
   protected FndAttribute serializationMode;

   /** run as user/ DB user. */
   protected FndAttribute runAs;
   
   /** domain attribute of SYS context. */
   protected FndAttribute domain;
   
   /** language used by the process */
   protected FndAttribute language;

   /** locale used by the process */
   protected FndAttribute locale;

   /**
    * The interactive mode flag. If true, response is given for any operation.
    * If false, most operations do not give any response.
    */
   protected FndAttribute interactiveMode;

   /** value of attribute body_type. */
   protected FndAttribute bodyType;
   
   /** value of attribute sys_context:request_id. */
   protected FndAttribute requestId;
   
   /** The plsql_debugger attribute value*/
   protected FndAttribute plsqlDebugger;
   
   /**  The sql_trace attribute value*/
   protected FndAttribute sqlTrace;
   
   /**  The operation attribute value*/
   protected FndAttribute operation;
   
   /**  The encode_binary_value attribute*/
   protected FndAttribute encodeBinaryValues;

   
   /**  The show_stack attribute*/
   protected FndAttribute showStack;
   
   /**The client_id attribute */
   protected FndAttribute clientId;

   /**The client_satistics attribute */
   protected FndAttribute clientStatistics;
   
   /**The client_tracing attribute */
   protected FndAttribute clientTracing;
   
   /**The current serialization target is SERVER by default */
   private transient FndRecordFormat.SerializationTarget serializationTarget = FndRecordFormat.SERVER;
   
   /** Java locale */   
   protected transient Locale       javaLocale;   
   
   /**
    * Transient, and returned unchanged by getApplicationUser.
    */
   protected transient String  directoryId;
   
   /**
    * Null until a status is set or parsed; until then getStatus reports UNKNOWN.
    */
   private FndAttribute        status                 = null;
   private transient String    taskId                 = null;
   /**
    * 0 until parse receives an XML body type, then ONLINE_CLIENT.
    */
   private int                 externalBodyType       = 0;
   protected byte[]            fndSecurityData;
   
   /**
    * Fixed, so getStorageType always returns STANDARD_STORAGE.
    */
   private final FndStorageType storageType = FndStorageType.STANDARD_STORAGE;
   
   // Note: This dateFormat is initialized when required, e.g. if an FndDate is formatted.
   private   SimpleDateFormat       dateFormat;
   private   SimpleDateFormat       timeFormat;
   private   SimpleDateFormat       timestampFormat;
   private   SimpleDateFormat       xmlTimeFormat;
   private   SimpleDateFormat       xmlTimestampFormat;
         
   // Byte pools used to build the property keys verified in checkProperties()
   private final static byte [][] DEFAULT_POOLS = {
      { 12, 18, 12, 5, 28, 76, 5, 0 },
      { 13, 2, 56, 1, 14, 20, 18, 0 },
      { 7, 10, 80, 0, 23, 14, 54, 11 },
      { 9, 28, 76, 20, 2, 56, 3, 10 },
      { 9, 28, 36, 20, 0, 7, 32, 6 },
      { 3, 2, 12, 8, 10, 0, 21, 44 },
      { 18, 30, 48, 12, 4, 4, 3, 22 },
      { 19, 28, 4, 16, 38, 32, 15, 40 },
      { 1, 6, 80, 9, 44, 36, 20, 50 },
      { 3, 2, 48, 12, 10, 16, 0, 31 },
      { 18, 10, 24, 18, 10, 76, 8, 0 },
      { 3, 30, 84, 14, 40, 0, 42, 13 },
      { 3, 16, 20, 3, 22, 0, 34, 17 },
      { 21, 38, 20, 18, 0, 92, 6, 21 },
      { 15, 38, 0, 6, 12, 72, 81, 3 } };
   
   /**
    * The constructor is private, so only this class creates it, from checkProperties.
    */
   public static class InvalidPropertiesException extends RuntimeException
   {
      private InvalidPropertiesException(Throwable cause)
      {
         super(cause);
      }
   }
   
   /**
    * Shared by all contexts and threads; setProperty fills it and checkProperties empties it.
    */
   private static volatile Properties    properties;
   private static final String           DEFAULT_DATE_FORMAT           = "yyyy-MM-dd";
   private static final String           DEFAULT_TIME_FORMAT           = "HH.mm.ss";
   private static final String           DEFAULT_XML_TIME_FORMAT       = "HH:mm:ss";
   private static final String           DEFAULT_TIMESTAMP_FORMAT      = "yyyy-MM-dd-HH.mm.ss";
   private static final String           DEFAULT_XML_TIMESTAMP_FORMAT  = "yyyy-MM-dd'T'HH:mm:ss";  
   
   private   SimpleDateFormat         debugDateFormat;
   private static final String             DEFAULT_DEBUG_TIME_FORMAT     = "HH:mm:ss.SSS";
   /**
    * Collects debug text until it is copied into the OUTPUT attribute of DEBUG; nothing here ever
    * clears it.
    */
   private final FndAutoString         debugOutBuffer  = new FndAutoString(); 

   private IFndCustomFieldProvider customFieldProvider = null;
   
   private FndAttribute       encryptionEnabled;

   /**
    * Receives log messages only while this context has a DEBUG record with OUTPUT. The text stays
    * in debugOutBuffer until setDebugOutToContext copies it.
    */
   private final LoggerOutput  loggerOutput = new LoggerOutput()
   {
      @Override
      public void put(String msg)
      {
         if (isdebugOn())
            debugOutBuffer.append(msg);
      }
   };
        
   /**
    * Built lazily from GENERIC_ASPECTS; transient.
    */
   private transient Map<String, String>  genericAspects;
   
   public final static String  ERROR      = "ERROR";
   public final static String  DONE       = "DONE";
   public final static String  UNKNOWN    = "UNKNOWN";
   
   /** Defines the modes for serialization. */
   public final static String  ALL        = "ALL";
   public final static String  DIFF       = "DIFF";

   /**
    * Defines the implementation modes. The implementation mode gives information
    * about which side the implementation code runs on.
    * 
    * The possible values are:
    * <ul>
    * <li>ONLINE_CLIENT</li>
    * <li>OFFLINE_CLIENT</li>
    * <li>SERVER</li>
    * </ul>
    */
   public final static int ONLINE_CLIENT  = 1;
   public final static int OFFLINE_CLIENT = 2;
   public final static int SERVER         = 3;
   
   /**
    * SERVER unless setCurrentImplementationMode changes it.
    */
   private int implementationMode = SERVER;

   //============================================================================
   // initialization
   //============================================================================
   static
   {
      // Load the ISO code tables up front
      Locale.getISOCountries();
      Locale.getISOLanguages();
   }
   
   /**
    * Holds one context per thread. It starts as null so that getCurrentContext can create the
    * context lazily.
    */
   private static ThreadLocal<FndContext> currentContext = new ThreadLocal<FndContext>() {
      @Override
      protected synchronized FndContext initialValue() {
         return null;
      }
   };
 
   /**
    * The context is written as UTF-8 token text followed by the security bytes. The writer must be
    * flushed before writeObject so that the text comes before the byte array; readObject reads
    * them in the same order.
    */
   private void writeObject(ObjectOutputStream out) throws IOException
   {
      Logger log = LogMgr.getClassLogger(Serializable.class);

      try
      {
         // The charset must match the one used in readObject.
         BufferedWriter bw = new BufferedWriter(new OutputStreamWriter(out,"UTF-8"));
         FndTokenWriter writer = new FndTokenWriter(bw);
         format(writer);
         bw.flush();
         out.writeObject(fndSecurityData);
      }
      catch (ParseException e)
      {
         throw new IOException("Serialization of FndContext failed: " + e.getMessage(), e);
      }

      if (log.debug)
         log.debug("FndContext serialized.");
   }

   private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException
   {
      Logger log = LogMgr.getClassLogger(Serializable.class);

      try
      {
         // Field initializers do not run during deserialization here and defaultReadObject is not
         // called, so both lists must be created before parse fills them.
         records = new ArrayList<FndAbstractRecord>();
         attributes = new ArrayList<FndAttribute>();

         BufferedReader br = new BufferedReader(new InputStreamReader(in,"UTF-8"));
         FndTokenReader reader = new FndTokenReader(br);

         parse(reader);
         fndSecurityData = (byte[])in.readObject();
      }
      catch (ParseException e)
      {
         throw new IOException("Deserialization of FndContext failed: " + e.getMessage(), e);
      }

      if (log.debug)
         log.debug("FndContext deserialized.");
   }

   //============================================================================
   // methods
   //============================================================================

   //---------------------
   // thread context
   //---------------------
   
   /**
    * Gets Thread Specific Context Object.
    * 
    * @return the current thread's FndContext.
    */
   public static FndContext getCurrentContext()
   {
      // The first call on a thread creates a context from the framework and binds it to that
      // thread.
      FndContext ctx = currentContext.get();
      if (ctx == null) {
         ctx = FndFramework.getFramework().newContext();
         setCurrentContext(ctx);
      }
      Logger log = getClassLogger();
      if (log.debug)
         log.debug("Current FndContext is: (&1)", ctx.hashCode());
      return ctx;
   }

   /**
    * Sets current thread's FndContext.
    * 
    * @param ctx
    *            The thread specific FndContext
    */
   public static void setCurrentContext(FndContext ctx)
   {
      // Before unbinding, the old context's logger output is unregistered and the log manager is
      // reset, so this thread's debug text stops going into the old context's buffer.
      if (ctx == null) {
         FndContext c = currentContext.get();
         LogMgr.getThreadLoggers().unregisterLoggerOutput(c == null ? null : c.loggerOutput);
         LogMgr.reset();
      }
      Logger log = getClassLogger();
      if(log.debug) 
         log.debug("Setting new current context (&1)", ctx == null ? "null" : "" + ctx.hashCode()); 
      currentContext.set(ctx);
   }   

   /**
    * Cleares the current thread's FndContext.
    */
   public static void clearCurrentContext()
   {
      // Thread loggers are cleared only after the context has been detached.
      setCurrentContext(null);
      LogMgr.clearThreadLoggers();
   }

   //============================================================================
   // default static pool
   //============================================================================

   /**
    * Stores a property that is later verified by checkProperties().
    * 
    * @param key the property key.
    * 
    * @param value the property value.
    */
   public static void setProperty(String key, String value) 
   {
      if (properties == null) properties = new Properties();
      properties.put(key, value);
   }
   
   /**
    * Verifies the stored properties and clears them.
    * Missing or invalid properties are reported as a runtime error.
    */
   public void checkProperties()
   {
      // This is the fast path once the properties have been checked and cleared. If setProperty
      // was never called, properties is null and the isEmpty call below throws
      // NullPointerException, which is reported as invalid properties.
      if (properties != null && properties.isEmpty())
         return;
      
      try {
         synchronized(FndContext.class)
         {
            // Checked again under the class lock because another thread may have verified and
            // cleared the properties in the meantime.
            if (!properties.isEmpty())  //Double-checking pattern
            {
               // The keys are built from pools 5, 4 and 3. The integer stored under the first key
               // XOR the one under the second must equal the one under the third; for example 6 ^
               // 3 = 5. A missing key hands parseInt a null, which throws NumberFormatException
               // and is reported the same way as a mismatch.
               if ((Integer.parseInt(properties.getProperty(FndUtil.toBText(getPool(5))))
                     ^ Integer.parseInt(properties.getProperty(FndUtil.toBText(getPool(4)))))
                     != Integer.parseInt(properties.getProperty(FndUtil.toBText(getPool(3)))))
               {
                  throw new IllegalStateException();
               }
               
               // Cleared only on success, so later calls take the fast path. After a failure the
               // same properties are checked and reported again on every call.
               properties.clear();
            }
         }
      }
      catch (NullPointerException | NumberFormatException | IllegalStateException e)
      {
         // All three failure kinds are reported through one runtime error, with the original
         // exception kept as the cause.
         IfsException.runtimeError(2, new InvalidPropertiesException(e));
      }
   }
      
   //============================================================================
   // Properties
   //============================================================================   
   
   /**
    * Sets the status of the request.
    *
    * @param value the status.
    */
   private void setStatus(String value)
   {
      // STATUS is inserted at position 0, so format writes it before any other top-level
      // attribute.
      if (status == null)
      {
         status = new FndText("STATUS", value);
         attributes.add(0, status);
      }
      else
         FndAttributeInternals.internalSetValue(status, value);
   }

   /**
    * Sets the error message.
    *
    * @param name     the message name.
    * @param category the message category.
    * @param message  the actual message.
    */
   public void setErrorMessage(String name, String category, String message)
   {
      FndRecord error;

      // The new ERROR record replaces any record with the same name, so only the latest error is
      // kept. SEVERITY is always "1".
      error = new FndRecord(ERROR);
      error.add("CATEGORY", category);
      error.add("MESSAGE", message);
      error.add("NAME", name);      
      error.add("SEVERITY", "1");
      
      setContextRecord(records, error);
      errormsg = error;
   }

   /**
    * Sets the error message based on an IfsException.
    *
    * @param e     the exception that is parsed to create the error message.
    */
   public void setErrorMessage(IfsException e)
   {
      FndRecord error;
      error = new FndRecord(ERROR);
      error.add("CATEGORY", e.getType());
      error.add("MESSAGE", e.getMessage());
      error.add("NAME", "");    
      error.add("SEVERITY", "1");
      error.add("EXTRAINFO", e.getExtraInfo());
      error.add("TRANSLATIONID", e.getTranslationID());

      // Stack lines are added only for a SystemException while show_stack is TRUE. Null frames are
      // skipped, and lines are joined with newlines, with none trailing.
      if (getShowStack() && (e instanceof SystemException))
      {
         StringBuilder detailValue = new StringBuilder();
         for (int i = 0; i < e.getStackTrace().length; i++) {
            StackTraceElement element = e.getStackTrace()[i];
            if (element != null) {
               if (i > 0) detailValue.append("\n");
               detailValue.append("   at ").append(element.toString());
            }
         }

         error.add("STACKTRACE", detailValue.toString());
      }

      // Only the message of the direct cause is kept.
      if (e.getCause() != null)
         error.add("CAUSE", e.getCause().getMessage());

      // The base implementation returns null, so details are attached only by subclasses that
      // override it.
      FndRecord details = getPlsqlErrorDetails();
      if (details != null)
         FndRecordInternals.addRecord(error, details);

      setContextRecord(records, error);
      errormsg = error;
   }

   /**
    * Obtains the error message.
    *
    * @return the error message.
    */
   public String getErrorMessage()
   {
      FndAttribute msg;

      if (errormsg == null)
         return null;
      msg = errormsg.getAttribute("MESSAGE");
      if (msg != null)
         return msg.toString();
      return null;
   }

   /**
    * Obtains the error message type.
    *
    * @return the error message type.
    */
   public String getErrorType()
   {
      FndAttribute msg;

      if (errormsg == null)
         return null;
      msg = errormsg.getAttribute("CATEGORY");
      if (msg != null)
         return msg.toString();
      return null;
   }

   /**
    * Obtains the error extra info.
    *
    * @return the error extra info.
    */
   public String getErrorExtraInfo()
   {
      FndAttribute msg;

      if (errormsg == null)
         return null;
      msg = errormsg.getAttribute("EXTRAINFO");
      if (msg != null)
         return msg.toString();
      return null;
   }

   /**
    * Sets a new translated message in the SYS_CONTEXT record.
    *
    * @param text a new text with dynamic information. 
    * This will be used by GUI for dynamic messages.
    */
   public static void addUserInfo(String text)
   {
      getCurrentContext().addUserInfoActual(text);
   }

   /**
    * Sets a new translated message in the SYS_CONTEXT record.
    *
    * @param text a new text with dynamic information. 
    * This will be used by GUI for dynamic messages.
    */
   public static void addUserInfo(FndTranslatableText text)
   {
      // A null text is passed on unchanged.
      getCurrentContext().addUserInfoActual((text != null ? text.translate() : null));
   }

   /**
    * Add the translated user message to the SYS_CONTEXT record.
    *
    * @param text a text with dynamic information. 
    * This will be used by GUI for dynamic messages.
    */
   private void addUserInfoActual(String text)
   {
      // getSysContext ensures FND_CONTEXT exists before USER_INFO is attached to it.
      FndRecord sysCtx = getSysContext();
      if (userInfo == null)
      {
         userInfo = new FndRecord("USER_INFO");
         setContextRecord(FndRecordInternals.getRecords(sysCtx), userInfo);
      }
      // Each call adds another "msg" attribute to the same USER_INFO record.
      userInfo.add("msg", text);
   }

   //============================================================================
   // System context
   //============================================================================

   /**
    * Obtains the system context.
    *
    * @return the system context.
    */
   public FndRecord getSysContext()
   {
      // Created on first use and appended to the top-level records.
      if (sysContext == null)
      {
         sysContext = new FndRecord("FND_CONTEXT");
         records.add(sysContext);
      }
      return sysContext;
   }

   //============================================================================
   // Debugging
   //============================================================================

   /**
    * Creates a counters record.
    */
   private void setCounters()
   {
      // Counters exist only while debugging is on for the current thread's context, and they are
      // created once.
      if (!debugOn()) return;

      if (counters != null) return;
      counters = new FndRecord("COUNTERS");

      // Initialize counters
      counters.add("SQL_STATEMENT", 0L);
      counters.add("SQL_FETCH", 0L);
      counters.add("CORBA_CALL", -1L);

      FndRecordInternals.addRecord(getSysContext(), counters);
   }

   /**
    * Increments the specified counter with the given value.
    *
    * @param type name of the counter to be incremented.
    * @param value the amount to add.
    */
   static void increaseCounter(String type, int value)
   {
      getCurrentContext().incCounter(type, value);
   }
   
   private void incCounter(String type, int value)
   {
      FndAttribute counter;

      // Unknown counter names are ignored. The value is stored as text and parsed again each time;
      // for example "3" plus 2 is stored as "5".
      if (!debugOn())
         return;
      setCounters();
      counter = counters.getAttribute(type);
      if (counter != null)
         FndAttributeInternals.internalSetValue(counter, String.valueOf(Long.parseLong(counter.toString()) + value));
   }
   
   /**
    * Examines if debug is on.
    *
    * @return true if debugging it on, otherwise false.
    */
   static boolean debugOn()
   {
      // Checks the context bound to the current thread, which need not be the instance that calls
      // it.
      return getCurrentContext().isdebugOn();
   }   

   /** 
    * Examines if debug is on.
    *  
    * @return Returns true if debug is on. False otherwise. 
    */
   public boolean isdebugOn()
   {
      // Debugging counts as on only when the DEBUG record has an OUTPUT attribute; category flags
      // alone do not switch it on.
      if (debugInfo == null)
         return false;
      else if (debugInfo.getAttribute("OUTPUT") == null)
         return false;

      return true;
   }
   
   /**
    * Obtains the current task id.
    *
    * @return a unique id for the task.
    */
   public static String getTaskId()
   {
      return getCurrentContext().currentTaskId();
   }
   
   private String currentTaskId()
   {
      // Generated once per context as a random non-negative int in upper-case hex, left-padded
      // with zeros to eight characters. The field is transient, so a deserialized context gets a
      // new id.
      if (taskId == null)
      {
         taskId = Integer.toHexString(new Random().nextInt(Integer.MAX_VALUE)).toUpperCase();
         if (taskId.length() < 8)
            taskId = new StringBuilder("00000000").replace(8 - taskId.length(), 8, taskId).toString();
      }
      return taskId;
   }

   /**
    * Adds a debug line.
    *
    * @param text the text to add.
    */
   static void addDebugLine(StringBuilder text)   
   {
      getCurrentContext().appendDebugLine(text);
   }
   
   private void appendDebugLine(StringBuilder text)
   {
      if (!debugOn())
         return;
      if (text != null)
         debugOutBuffer.append(text.toString());
   }

   /**
    * Indicates whether debugging is allowed or not.
    *
    * @return true is allowed, false otherwise.
    */
   public boolean isDebuggingAllowed()
   {
      return true;
   }
   
   /**
    * Transfers debug text to a record.
    *
    */
   private void setDebugOutToContext()
   {
      if (!debugOn()) return;

      // Always true in this class; subclasses may override it.
      if (isDebuggingAllowed())
      {
         // Overwrites OUTPUT with the whole buffer. The buffer is not cleared, so each call copies
         // the full text again.
         FndAttribute output = debugInfo.getAttribute("OUTPUT");       
         FndAttributeInternals.internalSetValue(output, debugOutBuffer.toString());
      }
   }
   
   private boolean isDebugOnIn(String cat)
   {
      return (debugInfo != null) && (debugInfo.getAttribute(cat) != null);
   }

   public String getPlsqlDebugFlag(String name)
   {
      if (debugInfo != null)
      {
         FndAttribute attr = debugInfo.getAttribute (name);
         if (attr != null)
            return attr.toString();
      }
      return null;
   }
   
   /**
    * Checks if debugging of DB access is on.
    *
    * @return true if debugging of DB access is on, otherwise false.
    */
   public static boolean debugDbAccess()
   {
      return getCurrentContext().isDebugOnIn("DB_ACCESS");
   }

   /**
    * Checks if debugging of stub arguments is on.
    *
    * @return true if debugging of stub arguments is on, otherwise false.
    */
   public static boolean debugStubArguments()
   {
      return getCurrentContext().isDebugOnIn("STUB_ARGUMENTS");
   }

   /**
    * Checks if debugging of skeleton arguments is on.
    *
    * @return true if debugging of skeleton arguments is on, otherwise false.
    */
   public static boolean debugSkeletonArguments()
   {
      return getCurrentContext().isDebugOnIn("SKELETON_ARGUMENTS");
   }

   /**
    * Checks if debugging of call sequence is on.
    *
    * @return true if debugging of call sequence is on, otherwise false.
    */
   public static boolean debugCallSequence()
   {
      return getCurrentContext().isDebugOnIn("CALL_SEQUENCE");
   }

   /**
    * Checks if debugging of application code is on.
    *
    * @return true if debugging of application code is on, otherwise false.
    */
   public static boolean  debugApplicationCode()
   {
      return getCurrentContext().isDebugOnIn("APPLICATION_CODE");
   }
   
   /**
    * Sets a debug flag for the specified category. If cat is null,
    * then the flag is set for all categories.
    *
    * @param cat the category to set.
    * @param value true is added, false otherwise.    
    */
   private void setDebugFlag(String cat, boolean value)
   {
      // Turning a flag on always ensures a DEBUG record with an OUTPUT attribute, which is what
      // isdebugOn tests. getSysContext creates FND_CONTEXT when it does not exist yet.
      if (value == true)
      {
         if (debugInfo == null)
         {
            debugInfo = new FndRecord("DEBUG");
            FndRecordInternals.addRecord(getSysContext(), debugInfo);
         }

         if (debugInfo.getAttribute("OUTPUT") == null) 
            FndRecordInternals.add(debugInfo, new FndText("OUTPUT", ""));   

         // A null category adds all five flags. Flags already present keep their current value,
         // which may be a level name rather than TRUE.
         if (cat == null)
         {
            if (debugInfo.getAttribute("APPLICATION_CODE") == null) 
               FndRecordInternals.add(debugInfo, new FndBoolean("APPLICATION_CODE", Boolean.TRUE));

            if (debugInfo.getAttribute("CALL_SEQUENCE") == null) 
               FndRecordInternals.add(debugInfo, new FndBoolean("CALL_SEQUENCE", Boolean.TRUE));

            if (debugInfo.getAttribute("DB_ACCESS") == null) 
               FndRecordInternals.add(debugInfo, new FndBoolean("DB_ACCESS", Boolean.TRUE));

            if (debugInfo.getAttribute("SKELETON_ARGUMENTS") == null) 
               FndRecordInternals.add(debugInfo, new FndBoolean("SKELETON_ARGUMENTS", Boolean.TRUE));

            if (debugInfo.getAttribute("STUB_ARGUMENTS") == null) 
               FndRecordInternals.add(debugInfo, new FndBoolean("STUB_ARGUMENTS", Boolean.TRUE));
         }
         else if (debugInfo.getAttribute(cat) == null)
            FndRecordInternals.add(debugInfo, new FndBoolean(cat, Boolean.TRUE));
      }
      else
      {
         // Turning everything off removes the DEBUG record together with its OUTPUT text. Turning
         // one category off leaves OUTPUT in place, so isdebugOn stays true even when no
         // categories are left.
         if (cat == null)
         {
            FndRecordInternals.getRecords(getSysContext()).remove(debugInfo);
            debugInfo = null;
         }
         else if (debugInfo != null)
         {
            FndAttribute attr = debugInfo.getAttribute(cat);
            if (attr != null) 
               FndRecordInternals.remove(debugInfo,attr);  
         }
      }
      // Thread log levels are recomputed after every change.
      setThreadLoggers();
   }

   /**
    * Sets a debug flag for all categories.
    *
    * @param value true is added, false otherwise.
    */
   public void setDebugAll(boolean value)
   {
      setDebugFlag(null, value);
   }

   /**
    * Sets a debug flag for application.
    *
    * @param value true is added, false otherwise.
    */
   public void setDebugApplicationCode(boolean value)
   {
      setDebugFlag("APPLICATION_CODE", value);
   }

   /**
    * Sets a debug flag for call sequence.
    *
    * @param value true is added, false otherwise.
    */
   public void setDebugCallSequence(boolean value)
   {
      setDebugFlag("CALL_SEQUENCE", value);
   }

   /**
    * Sets a debug flag for DB access.
    *
    * @param value true is added, false otherwise.
    */
   public void setDebugDbAccess(boolean value)
   {
      setDebugFlag("DB_ACCESS", value);
   }

   /**
    * Sets a debug flag for skeleton arguments.
    *
    * @param value true is added, false otherwise.
    */
   public void setDebugSkeletonArguments(boolean value)
   {
      setDebugFlag("SKELETON_ARGUMENTS", value);
   }

   /**
    * Sets a debug flag for stub arguments.
    *
    * @param value true is added, false otherwise.
    */
   public void setDebugStubArguments(boolean value)
   {
      setDebugFlag("STUB_ARGUMENTS", value);
   }

   /**
    * Returns the contents in <code>debugOutBuffer</code> object.
    * 
    * @return a string containing the to-be-debugged text
    */
   public String getDebugOutput()
   {
      //copy the contents of the debug buffer to the context first
      setDebugOutToContext();

      if (isdebugOn())
         return debugInfo.getAttribute("OUTPUT").toString();
      else
         return null;
   }

   /**
    * Writes debug information to specified logger.
    *
    * @param log the logger to use.
    */
   public static void debugContext(Logger log)
   {
      getCurrentContext().debug(log);
   }
   
   public void debug(Logger log)
   {
      setDebugOutToContext();
      // Builds a throwaway FND_CONTEXT record holding the top-level attributes and records, used
      // only for the debug dump.
      FndRecord record = new FndRecord("FND_CONTEXT");
      Iterator<FndAttribute> iter1 = attributes.iterator();
      while(iter1.hasNext())
      {
         FndAttribute attr = iter1.next();
         FndRecordInternals.add(record, attr);
      }
      Iterator<?> iter2 = records.iterator();
      while(iter2.hasNext())
      {
         FndAbstractRecord rec = (FndAbstractRecord)iter2.next();
         FndRecordInternals.addRecord(record, rec);
      }
      FndDebug.debugContext(record, log);
   }

   /**
    * Obtains the current system context.
    *
    * @return the current system context.
    */
   public static FndRecord getCurrentSysContext()
   {
      return getCurrentContext().getSysContext();
   }

   /**
    * Gets status.
    *
    * @return status.
    */
   public String getStatus()
   {
      if (status != null)
         return status.toString();
      else
         return UNKNOWN;
   }

   //=========================================================================
   //  implementation mode
   //=========================================================================
   /**
    * Return the current implementation mode.
    * @return  The current implementation mode.
    */
   public static int getImplementationMode()
   {
      return getCurrentContext().getCurrentImplementationMode();
   }
   
   /**
    * Returns the current implementation mode valid for the implementation 
    * in the given file.
    * 
    * @param  handler The name of the file containing the implementation code
    * @return The current implementation mode
    */ 
   public static int getImplementationMode(String handler)
   {
      // The handler name is not used; the result is the same as getImplementationMode().
      return getCurrentContext().getCurrentImplementationMode();
   }

   private int getCurrentImplementationMode()
   {
      return implementationMode;
   }
   
   /**
    * There is no range check; any int is stored.
    */
   protected void setCurrentImplementationMode(int mode)
   {
      implementationMode = mode;
   }
  
   //============================================================================
   // storage type
   //============================================================================

   /**
    * Gets the storage type of the current context.
    *
    * @return the storage type; always STANDARD_STORAGE.
    */
   public static FndStorageType getStorageType()
   {
      return getCurrentContext().getCurrentStorageType();
   }
 
   private FndStorageType getCurrentStorageType()
   {      
      return storageType;
   }
   
   /**
    * Return implementation of a custom field plug-in interface which handles custom 
    * fields in file and method arguments. If no provider is returned (null is the 
    * default) , then Custom Fields vere not found for this implementation.
    *
    * @see IFndCustomFieldProvider
    */
   public IFndCustomFieldProvider getCustomFieldProvider()
   { 
      return customFieldProvider;
   }

   /**
    * Save the implementation of a custom field plug-in interface.
    */
   public void setCustomFieldsProvider(IFndCustomFieldProvider customFieldProvider)
   {
      // Passing null clears the provider.
      this.customFieldProvider = customFieldProvider; 
   }

   /**
    * Obtains the request identity.
    *
    * @return the request identity.
    */
   public static String getRequestId()
   {
      return getCurrentContext().getCurrentRequestId();
   }

   /**
    * Gets the current request id for this process.
    *
    * @return the request id.
    */
   private String getCurrentRequestId()
   {
      // Null when no REQUEST_ID has been parsed.
      if (requestId != null)
        return (String)FndAttributeInternals.internalGetValue(requestId);
      else
        return null;
   }   

   /**
    * Examine if the running process should be interactive or not.
    *
    * @return true for interactive, otherwise false.
    */
   public boolean isInteractiveMode()
   {
      // Defaults to interactive when the attribute is absent or null. Only the exact text "TRUE"
      // counts as true.
      boolean is_interactive = true;
      if ((interactiveMode != null) && (interactiveMode.isNull() == false))
         is_interactive = FndAttributeInternals.internalGetValue(interactiveMode).equals("TRUE");
      return is_interactive;
   }

   /**
    * Sets the running process interactive.
    *
    * @param interactive true for interactive, otherwise false.
    */
   public void setInteractiveMode(boolean interactive)
   {
      if (interactiveMode == null)
      {
         interactiveMode = FndAttributeInternals.newAttribute("INTERACTIVE_MODE");
         FndRecordInternals.add(getSysContext(), interactiveMode);
      }
      if (interactive)
         FndAttributeInternals.internalSetValue(interactiveMode, "TRUE");
      else
         FndAttributeInternals.internalSetValue(interactiveMode, "FALSE");   
   }

   /**
    * Sets/clears the show_stack flag.
    *
    * @param show true for show, otherwise false.
    */
   public void setShowStack(boolean show)
   {
      if (showStack == null)
      {
         showStack = FndAttributeInternals.newAttribute("SHOW_STACK");
         FndRecordInternals.add(getSysContext(), showStack);
      }
      if (show)
         FndAttributeInternals.internalSetValue(showStack, "TRUE");
      else
         FndAttributeInternals.internalSetValue(showStack, "FALSE");
   }

   /**
    * Gets state of the show_stack flag.
    *
    * @return true for show, otherwise false.
    */
   public boolean getShowStack()
   {
      boolean flag = false;
      if ((showStack != null) && (showStack.isNull() == false))
         flag = FndAttributeInternals.internalGetValue(showStack).equals("TRUE");
      return flag;
   }

   /**
    * Sets the SQL trace flag.
    */
   public void  setSqlTrace()
   {
      if (sqlTrace == null)
      {
         sqlTrace = FndAttributeInternals.newAttribute("SQL_TRACE");
         FndRecordInternals.add(getSysContext(), sqlTrace);
      }
      
      FndAttributeInternals.internalSetValue(sqlTrace, "TRUE");
   }

   /**
    * Gets a flag indicating if SQL trace is set.
    *
    * @return true for SQL trace on, false otherwise.
    */
   public boolean isSqlTraceOn()
   {
      boolean flag = false;
      if ((sqlTrace != null) && (sqlTrace.isNull() == false))
         flag = FndAttributeInternals.internalGetValue(sqlTrace).equals("TRUE");

      return flag;
   }

   /**
    * Gets the client id.
    *
    * @return the client id.
    */
   public String getClientId()
   {
      String clnId = null;
      // Null when CLIENT_ID is absent or holds no value.
      if ((clientId != null) && (clientId.isNull() == false))
         clnId = (String)FndAttributeInternals.internalGetValue(clientId);

      return clnId;
   }

   /**
    * Returns true if client tracing is on.
    *
    * @return Returns True if client tracing is on, otherwise false.
    */
   public boolean isClientTracingOn()
   {
      boolean flag = false;
      if ((clientTracing != null) && (clientTracing.isNull() == false))
         flag = FndAttributeInternals.internalGetValue(clientTracing).equals("TRUE");

      return flag;
   }
   
   /**
    * Returns true if client statistics is on.
    *
    * @return true if client statistics is on, otherwise false.
    */
   public boolean isClientStatisticsOn()
   {
      boolean flag = false;
      if ((clientStatistics != null) && (clientStatistics.isNull() == false))
         flag = FndAttributeInternals.internalGetValue(clientStatistics).equals("TRUE");

      return flag;
   }

   /**
    * Sets encodeBinaryValues.
    *
    * @param flag true to encode binary values, otherwise false.
    */
   public void setEncodeBinaryValues(boolean flag)
   {
      if (encodeBinaryValues == null)
      {
         encodeBinaryValues = FndAttributeInternals.newAttribute("ENCODE_BINARY_VALUE");
         FndRecordInternals.add(getSysContext(), encodeBinaryValues);
      }

      FndAttributeInternals.internalSetValue(encodeBinaryValues, flag ? "TRUE" : "FALSE");
   }   
   
   /**
    * Gets the encodeBinaryValues flag.
    *
    * @return the encodeBinaryValues flag.
    */
   public boolean encodeBinaryValues()
   {
      // Unlike the other flags, this one defaults to true when the attribute is absent or null.
      boolean ret = true;

      if ((encodeBinaryValues != null) && (encodeBinaryValues.isNull() == false))
         ret = (FndAttributeInternals.internalGetValue(encodeBinaryValues).equals("TRUE"));

      return ret;
   }
   
   /**
    * Gets the PL/SQL debugger.
    *
    * @return the host and port of the PL/SQL debugger.
    */
   public String getPlsqlDebugger()
   {
      String plsqlDebuggerValue = null;
      if ((plsqlDebugger != null) && (plsqlDebugger.isNull() == false))
         plsqlDebuggerValue = (String)FndAttributeInternals.internalGetValue(plsqlDebugger);

      return plsqlDebuggerValue;
   }   
   

   /**
    * Sets PLSQL Debugger in the context.
    *
    * @param hostname  - host name 
    * @param port      - port number   
    */
   public void setPlsqlDebugger(String hostname, int port)
   {
      if (plsqlDebugger == null)
      {
         plsqlDebugger = FndAttributeInternals.newAttribute("PLSQL_DEBUGGER");         
         FndRecordInternals.add(getSysContext(), plsqlDebugger);
      }

      // Stored as "host:port"; for example, hostname "dbhost" and port 4000 give "dbhost:4000".
      FndAttributeInternals.internalSetValue(plsqlDebugger, hostname + ":" + port);
   }   
   
   /**
    * Sets the domain and keeps a copy of the existing domain.
    *
    * @param newDomain the new domain.
    * @return the former domain; null if no former domain exists.
    */
   public String setDomain(String newDomain)
   {
      String oldDomain;

      // The first call has no former domain and returns null.
      if (domain == null)
      {
         domain = new FndText("DOMAIN", newDomain);
         FndRecordInternals.add(getSysContext(), domain);
         
         //internal setup
         oldDomain = null;
      }
        
      else {
          oldDomain = domain.toString();
          FndAttributeInternals.internalSetValue(domain, newDomain);
      }

      return oldDomain;
   }
 
   /**
    * @return The default date format.
    */
   public static SimpleDateFormat getCurrentDateFormat()
   {
      return getCurrentContext().getDateFormat();
   }
         
   /**
    * @return The default date format.
    */   
   private SimpleDateFormat getDateFormat()
   {
      // Created once per context with Locale.US, so the output does not depend on the default
      // locale. SimpleDateFormat is not thread-safe, and every caller of this context shares the
      // same instance.
      if(dateFormat == null)
         dateFormat = new SimpleDateFormat(DEFAULT_DATE_FORMAT,Locale.US);

      return dateFormat;
   }
   
   /**
    * @return The default time format.
    */
   public static SimpleDateFormat getCurrentTimeFormat()
   {
      return getCurrentContext().getTimeFormat();
   }
   
   /**
    * @return The default time format.
    */
   private SimpleDateFormat getTimeFormat()
   {
      if(timeFormat == null)
         timeFormat = new SimpleDateFormat(DEFAULT_TIME_FORMAT,Locale.US);

      return timeFormat;
   }

   /**
    * @return The default XML time format.
    */
   public static SimpleDateFormat getCurrentXMLTimeFormat()
   {
      return getCurrentContext().getXMLTimeFormat();
   }
   
   /**
    * @return The default XML time format.
    */
   private SimpleDateFormat getXMLTimeFormat()
   {
      if(xmlTimeFormat == null)
         xmlTimeFormat = new SimpleDateFormat(DEFAULT_XML_TIME_FORMAT,Locale.US);

      return xmlTimeFormat;
   }

   /**
    * @return The default XML timestamp format.
    */
   public static SimpleDateFormat getCurrentXMLTimestampFormat()
   {
      return getCurrentContext().getXMLTimestampFormat();
   }   
   
   /**
    * @return The default XML timestamp format.
    */
   private SimpleDateFormat getXMLTimestampFormat()
   {
      if (xmlTimestampFormat == null)
         xmlTimestampFormat = new SimpleDateFormat(DEFAULT_XML_TIMESTAMP_FORMAT, Locale.US);
      
      return xmlTimestampFormat;
   }   
   
   /**
    * @return The default timestamp format.
    */
   public static SimpleDateFormat getCurrentTimestampFormat()
   {
      return getCurrentContext().getTimestampFormat();
   }
   
   /**
    * @return The default timestamp format.
    */
   private SimpleDateFormat getTimestampFormat()
   {
      if (timestampFormat == null)
         timestampFormat = new SimpleDateFormat(DEFAULT_TIMESTAMP_FORMAT, Locale.US);
      
      return timestampFormat;
   }
   
   /**
    * @return The default debug time format.
    */
   public static SimpleDateFormat getCurrentDebugTimeFormat()
   {
      return getCurrentContext().getDebugTimeFormat();
   }
   
   /**
    * @return The default debug time format.
    */
   private SimpleDateFormat getDebugTimeFormat()
   {
      if(debugDateFormat == null)
         debugDateFormat = new SimpleDateFormat(DEFAULT_DEBUG_TIME_FORMAT,Locale.US);

      return debugDateFormat;
   }
   
   /**
    * Obtain the currently active user id.
    *
    * @return the user id.
    */
   public final String getRunAs()
   {
      if (runAs != null)
         return (String)FndAttributeInternals.internalGetValue(runAs);

      return null;
  
   }

   /**
    * Set the currently active user id.
    *
    * @param newUser The user id to be used. It will create an attribute in the
    * sys_context if it didn't exist.
    */ 
   public final void setRunAs(String newUser)
   {
     // A null user is ignored and the current value is kept.
     if (newUser != null) {
       if (runAs == null)
       {
        runAs = new FndText("RUN_AS");
  
        FndRecordInternals.add(getSysContext(), runAs);
       }
       FndAttributeInternals.internalSetValue(runAs, newUser);
     }
   }

   /**
    * Obtains the currently active serialization mode.
    *
    * @return Either ALL or DIFF.
    */
   public final String getSerializationMode()
   {
      if (serializationMode != null)
         return (String)FndAttributeInternals.internalGetValue(serializationMode);

      // An absent attribute means ALL. An attribute holding null returns null, which
      // validateSerializationMode accepts.
      return ALL;
   }

   /**
    * Sets the serialization mode.
    *
    * @param newMode Either ALL or DIFF.
    */
   public final void setSerializationMode(String newMode)
      throws ParseException
   {
      if (newMode != null) {
         if (serializationMode == null)
         {
            serializationMode = new FndText("SERIALIZATION_MODE");
    
            FndRecordInternals.add(getSysContext(), serializationMode);
         }
         FndAttributeInternals.internalSetValue(serializationMode, newMode);
         // The value is stored before validation, so after a ParseException the attribute still
         // holds the rejected mode.
         validateSerializationMode();
     }
   }

   private void validateSerializationMode()
      throws ParseException
   {
      String newMode = getSerializationMode();
      if (newMode != null)
      {
         if (!(newMode.equals(ALL) || newMode.equals(DIFF)))
            throw new ParseException(Texts.BADSERIALMODE, newMode);
      }
   }
   
   /**
    * Obtain the target of the (un-)serialization.
    *
    * @return the value from the enum serialization target
    */
   public final FndRecordFormat.SerializationTarget getSerializationTarget()
   {
     return serializationTarget;
   }
 
   /**
    * Set the target of the (un-)serialization.
    *
    * @param target one of the values from the enum serialization target
    */ 
   public final void setSerializationTarget(FndRecordFormat.SerializationTarget target)
   { 
        serializationTarget = target;
   }
  
   /**
    * Obtains the current language.
    *
    * @return the current language value.
    */
   public static String getCurrentLanguage()
   {
      return getCurrentContext().getLanguage();
   }
   
   public String getLanguage()
   {
      if (language != null)
      {
         String langCode = (String) FndAttributeInternals.internalGetValue(language);
         // A null or empty language falls back to FndConstants.defaultLanguage.
         if(langCode != null && !"".equals(langCode))
          return langCode;
      }
      return FndConstants.defaultLanguage;
   }

   /**
    * Sets the current language.
    *
    * @param language the new language value.
    */
   public static void setCurrentLanguage(String language)
   {
      getCurrentContext().setIfsLanguage(language);
   }
   
   protected void setIfsLanguage(String language)
   {
      /* Just set the language as it is */
      // The language is stored without validation, and parse does not check it either.
      if(this.language == null)
      {
         this.language = new FndText("LANGUAGE"); 
         FndRecordInternals.add(getSysContext(), this.language);
      }
      FndAttributeInternals.internalSetValue(this.language, language);
   }

   /**
    * Obtains the current java locale.
    * @return the current locale value.
    */
   public Locale getLocale()
   {
      if (javaLocale != null)
      {
         return javaLocale;
      }
      return FndConstants.defaultLocale;
   }  
   
   /**
    * Obtains the current java locale
    *
    * @return the current locale object
    */
   public static Locale getCurrentLocale()
   {
      return getCurrentContext().getLocale();
   }

   /**
    * Sets the current java locale.
    *
    * @param locale the new locale to set.
    */
   public void setLocale(Locale locale)
   { 
      // javaLocale is set first so that getLanguageTag describes the new locale. A null locale
      // stores the tag of the default locale.
      javaLocale = locale;
      if(this.locale == null)
      {
         this.locale = new FndText("LOCALE"); 
         FndRecordInternals.add(getSysContext(), this.locale);
      }
      FndAttributeInternals.internalSetValue(this.locale, getLanguageTag());
   }
     
   /**
    * Sets the current java locale.
    *
    * @param locale the new locale to set.
    */
   public static void setCurrentLocale(Locale locale)
   {
      getCurrentContext().setLocale(locale);
   }   
       
   /**
    * Only LOCALE is checked. An unparsable value is replaced by Locale.US together with a notice;
    * a null or empty value leaves javaLocale unchanged.
    */
   protected void validateLocaleAndLanguage() throws ParseException
   {
      if (this.locale != null)
      {
         String value = (String) FndAttributeInternals.internalGetValue(this.locale);
         if(value != null && !"".equals(value))
         {
            try
            {
               javaLocale = parseRfc3066String(value);               
            }            
            catch (ParseException e)
            {
               javaLocale = changeLocaleToDefault(value);
            }
         }
         return;
      }
   }
   
   /**
    * This method changes the locale of the current request to default if the locale attribute is invald.
    * And adds user info to syscontext to notify the framework's caller about this change.
    *
    * @param locale The locale that is not valid
    *  
    *  @return The default US Locale
    */
   protected Locale changeLocaleToDefault(String locale)
   {
      // The LOCALE_CHANGED flag stops the notice from being added again while it is set. Locale.US
      // is returned either way.
      String localeChanged = (String) getAppContext().getAttributeValue("LOCALE_CHANGED");
      if ((localeChanged == null) || (localeChanged.equals("")))
      {
         //update the appcontext to indicate that the locale is changed so that
         //we dont add same message again to syscontext.
         getCurrentContext().getAppContext().add("LOCALE_CHANGED", "True");
         FndUserFeedback.addUserInfo(Texts.DSCHANGED2DEF.translate(locale));
      }
      return Locale.US;
   }
   
   /**
    * Method to parse the rfc3066 code and receive a locale object
    * Language code need to be a valid ISO-639-1 language code and the Country code 
    * need to be a valid ISO-3166 region code. Any combination of the language-region 
    * is not checked here.
    *
    * @param rfc3066Code a string representation of the rfc3066 code
    * 
    * @return Locale Locale object contructed from the rfc3066 string
    *
    * @exception ParseException if
    *  -> the rfc3066Code string is not a valid representation of a Rfc3066String
    *  -> The language stored in the Rfc3066String is not a valid ISO-639-1 language code
    *  -> The coutry stored in the Rfc3066String is not a valid ISO-3166-1 country code 
    */
   protected static Locale parseRfc3066String(String rfc3066Code)
                                      throws ParseException
   {
    // Accepts language-country or language-variant-country. For example, "en-US" gives
    // Locale("en", "US", ""), and "sr-Latn-RS" takes "Latn" as the variant, becomes "sr-RS" and
    // gives Locale("sr", "RS", "Latn").
    int dashIndex = rfc3066Code.indexOf('-');
    // A code without a dash, such as "en", is rejected.
    if (dashIndex == -1)
    {
      throw new ParseException(Texts.INVALIDRFC3066, rfc3066Code);
    }    
    
    // a middle part between two dashes is taken as the variant
    String variant = "";
    int secondDashIndex = rfc3066Code.indexOf('-',dashIndex + 1);
    if (secondDashIndex > 0) {
       variant = rfc3066Code.substring(dashIndex + 1,secondDashIndex);
       rfc3066Code = rfc3066Code.substring(0,dashIndex) + rfc3066Code.substring(secondDashIndex);
    }
    
    String rfc3066LangCode = rfc3066Code.substring(0, dashIndex);
    if (rfc3066LangCode.length() == 2
        && isIso2LetterLanguageCode(rfc3066LangCode))
    {
      String rfc3066CntryCode = rfc3066Code.substring(dashIndex+1);
      // More than two dashes leave extra text in the country part; for example, "en-x-US-y" gives
      // "US-y", which fails the length check.
      if (rfc3066CntryCode.length() == 2
          &&  isIso2LetterCountryCode(rfc3066CntryCode))
      {
         // The code checks ignore case, and the Locale constructor lower-cases the language and
         // upper-cases the country.
         return new Locale(rfc3066LangCode, rfc3066CntryCode, variant);
      }
      else 
      {   
        throw new ParseException(Texts.INVALIDISO3166, rfc3066CntryCode);
      }
    }
    else
    { 
      throw new ParseException(Texts.INVALIDISO639, rfc3066LangCode);
    }
   }
   
   public String getLanguageTag()
   {
      Locale loc = getLocale();
      String variant = loc.getVariant();
      
      // This is the inverse of parseRfc3066String: Locale("sr", "RS", "Latn") gives "sr-Latn-RS"
      // and Locale.US gives "en-US".
      return (loc.getLanguage() + (variant.length() > 0 ? "-" + variant + "-" : "-") + loc.getCountry());
   }
   /**
    * Method to identify whether the string contains a valid two letter 
    * ISO-639-1 language code.
    *
    * @param  s a ISO-639-1 two letter code string
    *
    * @return boolean flag indicationg whether a string is a valid 
    *                  iso 639-1 two letter language string or not
    */
   protected static boolean isIso2LetterLanguageCode(String s)
   {
      if (s == null || s.length() == 0)
      {
         return false;
      }

      // A linear, case-insensitive scan of the two-letter ISO 639 codes the runtime knows.
      String[] langCodes = Locale.getISOLanguages();
      for (int i = 0; i < langCodes.length; i++)
      {
         if (langCodes[i].equalsIgnoreCase(s))
         {
            return true;
         }
      }

      return false;
   }

   /**
    * Method to identify whether the string contains a valid two letter 
    * ISO-3166-1 country code.
    *
    * @param  s a ISO-3166-1 two letter country code string
    *
    * @return boolean flag indicationg whether a string is a valid 
    *                  iso 3166-1 two letter country code string or not
    */
   protected static boolean isIso2LetterCountryCode(String s)
   {
      if (s == null || s.length() == 0)
      {
         return false;
      }

      // A linear, case-insensitive scan of the two-letter ISO 3166 codes the runtime knows.
      String[] cntryCodes = Locale.getISOCountries();
      for (int i = 0; i < cntryCodes.length; i++)
      {
         if ((cntryCodes[i]).equalsIgnoreCase(s))
         {
            return true;
         }
      } 

      return false;
   }
   
   /**
    * Returns the text untranslated in this class.
    */
   protected String getTranslatedText(String path, String text)
   {
      //may be overriden in some contexts without this facility
      return text;
   }
   
   /**
    * The string conatining the user of the calling application.
    *  
    * @return the application user string
    */
   public String getApplicationUser()
   {
     return directoryId;
   }
   
   /**
    * The string conatining the user of the calling application.
    *  
    * @return the application user string
    */
   public static String getCurrentApplicationUser()
   {
      return getCurrentContext().getApplicationUser();
   }

   /**
    * Obtains the application context.
    *
    * @return the application context
    */
   public FndRecord getAppContext()
   {
      if (appContext == null)
      {
         appContext = new FndRecord("APP_CONTEXT");
         records.add(appContext);
      }
      return appContext;
   }

   /**
    * Sets the body type. 
    *
    * @param body_type the body type.
    */
   public void setBodyType(String body_type)
   {
      // BODY_TYPE is kept among the top-level attributes, not in FND_CONTEXT.
      if (bodyType != null)
         FndAttributeInternals.internalSetValue(bodyType, body_type);
      else
      {
         bodyType = FndAttributeInternals.newAttribute("BODY_TYPE");
         attributes.add(bodyType);
         FndAttributeInternals.internalSetValue(bodyType, body_type);
      }
   }
   
   /**
    * Obtains the external body type. 
    *
    * @return The external body type.
    */
   public int getExternalBodyType()
   {
      return externalBodyType;
   }

   /**
    * Obtains the external body type. 
    *
    * @return The external body type.
    */
   public static int getCurrentExternalBodyType()
   {
      return getCurrentContext().getExternalBodyType();
   }   
   
   /**
    * Obtains the application context. 
    *
    * @return the application context.
    */
   public static FndRecord getCurrentAppContext()
   {
      return getCurrentContext().getAppContext();
   }  
   
   /*
    * Sets the status in the context to DONE after an operation has been executed.
    */
   public void afterCall(String opName)
   {
      setStatus(DONE);
   } 
   
   /**
    * Replaces every attribute with the same name and appends only when none matches; null entries
    * are skipped. Field handles that point to a replaced attribute are not updated here.
    */
   private void setAttribute(FndAttribute newAttr)
   {
      boolean found = false;
      FndAttribute attr;
      for (int i=0; i<attributes.size(); i++)
      {
         attr = attributes.get(i);
         if (attr == null)
            continue;
         if (attr.getName().equals(newAttr.getName()))
         {
            attributes.set(i, newAttr);
            found = true;
         }
      }
      if (!found)
         attributes.add(newAttr);
   }
   
   /**
    * Same rule for records: every same-named record is replaced, otherwise the new one is
    * appended. Every non-null entry is cast to FndRecord.
    */
   private void setContextRecord(List<? super FndAbstractRecord> recordList, FndRecord newRecord)
   {
      boolean found = false;
      FndRecord record;
      for (int i=0; i<recordList.size(); i++)
      {
         record = (FndRecord) recordList.get(i);
         if (record == null)
            continue;
         if (record.getName().equals(newRecord.getName()))
         {
            recordList.set(i, newRecord);
            found = true;
         }
      }
      if (!found)
         recordList.add(newRecord);
   }   
  
   @Override
   public void parseBuffer(FndTokenReader stream) throws ParseException
   {
      parse(stream);
   }
   
   @Override
   public void parseItem(FndTokenReader stream) throws ParseException
   {
      parse(stream);
   }
   
   @Override
   public void  formatBuffer(FndTokenWriter stream) throws ParseException
   {
       format(stream);
   }
   
   @Override
   public void  formatItem(FndTokenWriter stream) throws ParseException
   {
       format(stream);
   }
   
   /**
    * The layout is 27, the existing top-level attributes, then each record preceded by 24 and its
    * name, then 26; parse reads this back. Debug output is copied into the context first so that
    * it is included.
    */
   @Override
   public void format(FndTokenWriter stream) throws ParseException
   {
      setDebugOutToContext();
      stream.write((char)27);
      for (int i=0; i<attributes.size(); i++)
      {
         FndAttribute attribute = attributes.get(i);
         // Attributes that do not exist are left out of the stream.
         if (attribute.exist())
            FndAttributeInternals.format(attribute, stream);
      }
      for (int i=0; i<records.size(); i++)
      {
        FndRecord rec = (FndRecord) records.get(i);
   
        if (rec.getName() != null)
        {
           stream.write((char)24);
           stream.write(rec.getName());
        }
        rec.formatBuffer(stream);
      }
      stream.write((char)26);
   }
   
   public final int serializedSize() 
   {
      // A rough size estimate: 256 plus the size of the DEBUG record. Other records are not
      // counted.
      int size = 256;
      if (debugInfo != null)
         size += debugInfo.serializedSize();
      return size;
   }
   
   private int findRecord(String recordName) 
   {
      // Returns the index of the first record with exactly this name, or -1 if there is none.
      for (int i=0; i<records.size(); i++)
      if (((FndRecord)records.get(i)).getName().equals(recordName))
         return i;
      return -1;
   }
   
   /**
    * Reads back the token stream that format writes. It skips an optional 25 delimiter and any
    * number of 27 begin markers, then reads named items until delimiter 26. Each item starts with
    * 24 and a name. A typed attribute (23) or an untyped one (21) goes through setAttribute, so a
    * later item with the same name replaces an earlier one. A record (27, optionally preceded by
    * 22 and one skipped token) replaces any record of the same name already in the list, including
    * one created before parsing.
    */
   @Override
   public void parse(FndTokenReader stream) throws ParseException
   {
      char      ch;
      String    name, type;
      FndRecord record;
      FndAttribute attribute = null;   
      
      ch = stream.getDelimiter();
      if (ch == (char)25)
         ch = stream.getDelimiter();
   
      while (ch == (char)27)
         ch = stream.getDelimiter();
      
      while (ch != (char)26)
      {
         attribute = null;
         if (ch == (char)24) 
         {
            name = stream.getToken();
            ch = stream.getDelimiter();
            if (ch == (char)23) 
            {
               type = stream.getToken();        
               attribute = FndAttributeInternals.newAttribute(type, name);
               FndAttributeInternals.parse(attribute, stream);
               setAttribute(attribute);
            }
            else 
            {
               if (ch == (char)22)
               {
                  stream.getToken();
                  ch = stream.getDelimiter();
               }
               if (ch == (char)27) 
               {
                  record = new FndRecord(name);
                  record.parseBuffer(stream);
                  int recIx = findRecord(name);
                  if (recIx > -1) 
                     records.set(recIx,record);
                  else
                     records.add(record);
                  // The FND_CONTEXT record becomes the system context, and every cached attribute
                  // handle is rebound to it. A handle whose attribute is missing from the record
                  // becomes null, so the matching getter falls back to its default. Serialization
                  // mode and locale are validated at this point, so a bad mode aborts the parse
                  // with ParseException partway through.
                  if (name.equals("FND_CONTEXT"))
                  {
                     sysContext = record;
                     runAs = sysContext.getAttribute("RUN_AS");
                     serializationMode = sysContext.getAttribute("SERIALIZATION_MODE");
                     validateSerializationMode();
                     domain = sysContext.getAttribute("DOMAIN");
                     language = sysContext.getAttribute("LANGUAGE");
                     locale = sysContext.getAttribute("LOCALE");
                     validateLocaleAndLanguage();                 
                     interactiveMode = sysContext.getAttribute("INTERACTIVE_MODE");
                     sqlTrace = sysContext.getAttribute("SQL_TRACE");
                     clientId = sysContext.getAttribute("CLIENT_ID");
                     clientStatistics = sysContext.getAttribute("CLIENT_STATISTICS");
                     clientTracing = sysContext.getAttribute("CLIENT_TRACING");
                     encodeBinaryValues = sysContext.getAttribute("ENCODE_BINARY_VALUE");
                     plsqlDebugger = sysContext.getAttribute("PLSQL_DEBUGGER");
                     operation = sysContext.getAttribute("OPERATION");
                     encryptionEnabled = sysContext.getAttribute("ENCRYPTION_ENABLED");
                     requestId = sysContext.getAttribute("REQUEST_ID");
                     
                     // Child records are matched by name ignoring case. Every child is cast to
                     // FndRecord, so FND_CONTEXT may only hold FndRecord children.
                     List<?> fndRecords = FndRecordInternals.getRecords(record);
                     for (int i= 0; i<fndRecords.size(); i++)
                     {
                        FndRecord childRecord = (FndRecord)fndRecords.get(i);
                        if (childRecord.getName().equalsIgnoreCase("DEBUG"))
                        {
                           debugInfo = childRecord ;
                           // Thread log levels follow the incoming DEBUG record as soon as it is
                           // found.
                           setThreadLoggers();
                        }
                        else if (childRecord.getName().equalsIgnoreCase("COUNTERS"))
                        {
                           counters = childRecord ;
                        }
                        else if (childRecord.getName().equalsIgnoreCase("CALL_ROUTING"))
                        {
                           callRouting = childRecord ;
                        }
                        else if (childRecord.getName().equalsIgnoreCase("USER_INFO"))
                        {
                           userInfo = childRecord ;
                        }
                     }
                     // Creates COUNTERS only when debugging is on for the current thread's context
                     // and no COUNTERS record was received.
                     setCounters();
                     
                     // A top-level STATUS item parsed earlier takes precedence over the STATUS
                     // inside FND_CONTEXT.
                     if (status == null)
                        status = sysContext.getAttribute("STATUS");
                  }
                  else if (name.equals("APP_CONTEXT"))
                  {
                     appContext = record;
                  }
                  else if (name.equals("ERROR"))
                  {
                     errormsg = record;
                  }
               }
               else if (ch == (char)21) 
               {
                  attribute = FndAttributeInternals.newAttribute(FndAttributeType.UNKNOWN, 
                                                                 name, 
                                                                 stream.getToken());
                  setAttribute(attribute);
               }
            }
            // Record items leave attribute null, so this block only handles attribute items.
            if (attribute != null) 
            {
               if (name.equals("BODY_TYPE"))  
               { 
                  bodyType =  attribute;
                  // An incoming XML body is recorded as coming from an online client, and the
                  // attribute is rewritten to BUF, so later formatting sends BUF.
                  if (!bodyType.isNull() && (FndAttributeInternals.internalGetValue(bodyType).equals("XML")))
                  {
                    externalBodyType = FndContext.ONLINE_CLIENT;
                    FndAttributeInternals.internalSetValue(bodyType, "BUF");
                  }  
               }
               else if (name.equals("STATUS"))
                  status = attribute;   
            }
         }
   
         ch = stream.getDelimiter();
      }
     // make sure an application context always exists
     if (appContext == null)
     {
        appContext = new FndRecord("APP_CONTEXT"); 
        records.add(appContext);
     }     
   }
   
   /**
    * Does nothing in this class.
    */
   public void setUseXA(boolean useXA)
   {}
   
   /**
    * Valid indexes run from 0 to 14; any other index throws ArrayIndexOutOfBoundsException.
    */
   public byte[] getPool(int i)
   {
      return DEFAULT_POOLS[i];
   }
   
   public boolean areGenericAspectsDisabled() 
   {
      if (genericAspects == null)
         createGenericAspectMap();
      // An empty map, which includes the case of an absent attribute, means aspects are disabled.
      return genericAspects.isEmpty();
   }
   
   public boolean isGenericAspectEnabled(String aspectName) 
   {
      if (genericAspects == null)
         createGenericAspectMap();
      return genericAspects.get(aspectName) != null;
   }
      
   /**
    * Builds the aspect map once from GENERIC_ASPECTS, split on spaces and commas. For "a,
    * b:INCLUDE, c:exclude" the map is {a=include, b=include}, and c is left out. Flags are
    * lower-cased but names are not. The map is cached, so later changes to the attribute are not
    * seen, and calling getSysContext may create FND_CONTEXT.
    */
   private void createGenericAspectMap() {
      int pos;
      genericAspects = new HashMap<String, String>();
      String flag;
      FndAttribute attr = getSysContext().getAttribute("GENERIC_ASPECTS");
      if(attr == null || attr.isNull()) 
         return;
      StringTokenizer tokenizer = new StringTokenizer(attr.toString(), " ,");
      while(tokenizer.hasMoreTokens()) {
         String aspectName;
         String token = tokenizer.nextToken();
         pos = token.indexOf(':');
         aspectName = pos >=0 ? token.substring(0, pos) : token;
         flag = pos >=0 ? token.substring(pos+1).toLowerCase() : null;
         if (flag == null)
            flag = "include";
         else if("exclude".equals(flag))
            continue;
         genericAspects.put(aspectName, flag);
      }
   }
   

   public boolean isEncryptionEnabled()
   {
      if ((encryptionEnabled != null) && (encryptionEnabled.isNull() == false))
      {
         return FndAttributeInternals.internalGetValue(encryptionEnabled).equals("TRUE");
      }
      else
         return false;
   }

   public void setEncryptionEnabled(boolean encryptionEnabled)
   {
      if (this.encryptionEnabled == null)
      {
         this.encryptionEnabled = FndAttributeInternals.newAttribute("ENCRYPTION_ENABLED");
         FndRecordInternals.add(getSysContext(), this.encryptionEnabled);
      }
      if (encryptionEnabled)
         FndAttributeInternals.internalSetValue(this.encryptionEnabled, "TRUE");
      else
         FndAttributeInternals.internalSetValue(this.encryptionEnabled, "FALSE");
   }

   /**
    * A level of -1 means off. The output is registered only while at least one category has a
    * level, so text is collected only then.
    */
   private void setThreadLoggers()
   {
      ThreadLoggers loggers = LogMgr.getThreadLoggers();
      if (debugInfo == null)
      {
         loggers.setLevel(-1);
         loggers.unregisterLoggerOutput(loggerOutput);
      }
      else
      {
         int app = getLogLevelForCategory("APPLICATION_CODE", "DEBUG");
         int call = getLogLevelForCategory("CALL_SEQUENCE", "DEBUG");
         // A flag of TRUE maps to the default level, which is TRACE for DB_ACCESS and DEBUG for
         // the others. Any other value is passed to LogMgr.translateLogLevel as a level name.
         int db = getLogLevelForCategory("DB_ACCESS", "TRACE");
         int skel = getLogLevelForCategory("SKELETON_ARGUMENTS", "DEBUG");
         int stub = getLogLevelForCategory("STUB_ARGUMENTS", "DEBUG");
         loggers.setApplicationLevel(app);
         loggers.setCallSequenceLevel(call);
         loggers.setDatabaseLevel(db);
         loggers.setRequestLevel(skel);
         loggers.setResponseLevel(stub);
         if((app > -1) || (call > -1) || (db > -1) || (skel > -1) || (stub > -1))
            loggers.registerLoggerOutput(loggerOutput);
         else
            loggers.unregisterLoggerOutput(loggerOutput);
      }
   }

   /**
    * Requires debugInfo to be non-null, and returns -1 for an absent category.
    */
   private int getLogLevelForCategory(String cat, String defaultLevel)
   {
      FndAttribute attr = debugInfo.getAttribute(cat);
      if (attr == null)
         return -1;
      String level = attr.toString();
      if ("TRUE".equals(level))
         level = defaultLevel;
      return LogMgr.translateLogLevel(level);
   }
   
   public Set<ApplicationCapability> getSupportedCapabilities() 
   {
      // This class supports no capabilities, and the returned set cannot be modified.
      return Collections.unmodifiableSet(CapabilitySet.noneOf(ApplicationCapability.class));
   }
   public void setSupportedCapabilities(CapabilitySet<ApplicationCapability> set) 
   {
      throw new UnsupportedOperationException("setSupportedCapabilities is not implements in FndContext");
   }
   
   //Framework internals
   
   protected static Logger getClassLogger()
   {
      return LogMgr.getClassLogger(FndContext.class);
   }
   
   /**
    * The base implementation has no PL/SQL error details.
    */
   protected FndRecord getPlsqlErrorDetails() 
   {
      return null;
   }
     

}
