package ifs.fnd.base;

import ifs.fnd.log.LogMgr;
import ifs.fnd.log.Logger;
import ifs.fnd.remote.FndRemoteContext;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

/**
 * The FndFramework class provides access to the framework instance and a number of miscellaneous framework services,
 * such as creating new context instances.
 * <p>
 * The framework class to instantiate is read from FndFramework.properties and should extend this class:
 * <pre>
 * FrameworkClass = <i>package.clsName</i>
 * </pre>
 */
public class FndFramework {

   /** Framework type name of this class. */
   public static final String BASE = "BASE";

   /** Framework type name J2EE. */
   public static final String J2EE = "J2EE";

   /** Framework type name STA. */
   public static final String STA = "STA";

   /** Path of the manifest file in a jar */
   private static final String MANIFEST_PATH = "META-INF/MANIFEST.MF";
   private static final String IMPL_VERSION = "Implementation-Version";
   private static final String IMPL_TITLE = "Implementation-Title";
   private static final String LICENSING_LIB = "Licensing";

   /** 
    * Important Libraries must be of same version.
    * Versions are taken from Jar Manifest file by implementation version. 
    */
   private static final String[][] JSF_ARCHIVES = {
         { "JSF", "/ifs/fnd/base/FndFramework.class" },
         { "Common", "/ifs/fnd/log/LoggerConfig.class" },
         { "JSF EJBs", "/ifs/fnd/sf/ejbs/PlsqlGateway.class" },
         { "Gateway", "/ifs/fnd/gateway/IfsAbstractGateway.class" },
         { "Gateway Servlet", "/ifs/fnd/gateway/client/IfsClientGateway.class" },
         { LICENSING_LIB, "/ifs/fnd/sf/license/FndLicenseManager.class" }, 
         { "Re-auth Providers", "/ifs/fnd/reauth/sp/DatabaseAuthenticator.class" },
          
   };

   /**
    * Taken when this instance is constructed, which for the shared instance is when this class is
    * initialized.
    */
   private final transient long startupTime = System.currentTimeMillis();

   private String displayVersion;
   private String implementationVersion;

   //=== M A N A G E M E N T   I N T E R F A C E =================================================

   /**
    * Gets current framework display version
    * @return extracted Implementation-Title from manifest
    */
   public String getDisplayVersion() {
      return displayVersion;
   }

   /**
    * Gets current framework implementation version
    * @return extracted Implementation-Version from manifest
    */
   public String getImplementationVersion() {
      return implementationVersion;
   }

   /**
    * Get JSF Start up time
    * @return The timestamp when this framework instance was created 
    */
   public long getStartupTime() {
      return startupTime;
   }

   //=== I N T E R N A L   M E T H O D S =========================================================

   /**
    * Gets the framework type. Returns BASE by default. Extensions may override it.
    * @return the framework type
    */
   public String getType() {
      return BASE;
   }

   /**
    * Fails with IfsRuntimeException if the versioned libraries disagree. For the shared instance
    * this happens during class initialization.
    */
   public FndFramework() {
      checkLibraryVersions();
   }

   /**
    * The class named by FrameworkClass must extend FndFramework and have an accessible no-argument
    * constructor.
    */
   private static FndFramework loadFramework() {
      final Logger log = LogMgr.getFrameworkLogger();
      InputStream is = null;
      try {
         is = FndFramework.class.getResourceAsStream("FndFramework.properties");
         Properties prop = new Properties();
         prop.load(is);
         String clsName = prop.getProperty("FrameworkClass");
         Class<FndFramework> cls = (Class<FndFramework>)Class.forName(clsName);
         FndFramework frm = cls.newInstance();
         if (log.trace)
            log.trace("FndFramework class &1 loaded.", frm.getClass().getName());
         return frm;
      }
      catch (ClassNotFoundException | IllegalAccessException | InstantiationException | IOException e) {
         // Only the cause's toString() is kept in the message, not its stack trace or the cause
         // itself.
         throw error(e);
      }
      finally {
         try {
            if (is != null)
               is.close();
         }
         catch (IOException e) {
            log.debug("FndFramework: Could not close InputStream (FndFramework.properties)");
         }
      }
   }

   private static RuntimeException error(Exception e) {
      return new RuntimeException("FNDFRAMEWORK: Cannot instantiate FndFramework: " + e);
   }

   /**
    * Must stay declared after JSF_ARCHIVES. The constructor reads that array, and static fields
    * are initialized in declaration order, so an earlier position would see it as null.
    */
   private static final FndFramework framework = loadFramework();

   /**
    * Returns the framework instance.
    */
   public static FndFramework getFramework() {
      return framework;
   }

   /**
    * Creates a new context instance.
    * @return a new remote context instance.
    */
   public FndContext newContext() {
      return new FndRemoteContext();
   }

   /**
    * Compares one library's manifest version with the version recorded at startup. If nothing was
    * recorded, a versioned manifest never matches and this throws.
    */
   public void checkLibraryVersion(Class cls, String clsPath, String name) {
      checkVersions(cls, false, new String[][] { { name, clsPath } });
   }
   private void checkLibraryVersions() {
      final Logger log = LogMgr.getFrameworkLogger();
      try {
         // Resources are resolved through the runtime subclass, so a subclass in another jar finds
         // its own class loader's view.
         checkVersions(this.getClass(), true, JSF_ARCHIVES);
      }
      catch (RuntimeException e) {
         log.error(e, "Error while checking library versions.");
         throw new IfsRuntimeException(e, "Error while checking library versions.");
      }
   }
   /**
    * Checks all important Versions and records them for future tracing
    * @param cls - is the calling class to define the jar/library identity
    * @param init - true to record the versions of the first library found
    * @param definitions - the libraries to be checked 
    * @throws RuntimeException if Important Libraries versions do not match
    */
   private void checkVersions(Class cls, boolean init, String[][] definitions) {
      final Logger log = LogMgr.getFrameworkLogger();
      try {
         for (String[] def : definitions) {
            List<String> manifest = readManifestFile(def[1], cls);
            if (manifest == null) {
               log.info("checkVersions", "Could not open Manifest file for library '" + def[0] + "'");
               continue;
            }
            String implVersion = getManifestAttribute(IMPL_VERSION, manifest);
            if (implVersion == null) {
               log.warning("checkVersions", "Attribute '" + IMPL_VERSION + "' missing in Manifest file for library '" + def[0] +"'");
               continue;
            }
            // The first library whose manifest has a version sets the reference, and every later
            // one must equal it. Libraries with no manifest or no version are skipped, so they
            // neither set the reference nor are checked.
            if (init) {
               // Null when the manifest has no Implementation-Title.
               displayVersion = getManifestAttribute(IMPL_TITLE, manifest);
               implementationVersion = implVersion;
            } else if (!implVersion.equals(implementationVersion)) {
               String msg = "Different JSF library versions!";
               log.error("checkVersions", msg);
               throw new RuntimeException(msg);
            }
            init = false;
         }
      }
      catch (IOException e) {
         log.error("checkVersions", e, e.getMessage());
         throw new RuntimeException(e);
      }
   }
   
   private List<String> readManifestFile(String classPath, Class cls) throws IOException
   {
      final Logger log = LogMgr.getFrameworkLogger();
      URL url = cls.getResource(classPath);
      if (url == null) {
         return null;
      }

      // Swaps the class path for the manifest path in the resource URL. For example,
      // jar:file:/lib/a.jar!/ifs/fnd/base/FndFramework.class becomes
      // jar:file:/lib/a.jar!/META-INF/MANIFEST.MF. A class directory gives
      // <dir>/META-INF/MANIFEST.MF instead.
      String manifestPath = url.toExternalForm().replace(classPath, '/' + MANIFEST_PATH);
      URL manifestUrl = new URL( manifestPath );

      List<String> manifest = new ArrayList<>();
      log.trace("readManifestFile", "Reading Manifest from '" + manifestPath + "'");
      try (InputStream is = manifestUrl.openStream();
            BufferedReader in = new BufferedReader(new InputStreamReader(is, "UTF-8"))) {
         boolean first = true;
         while (true) {
            String line = in.readLine();
            log.debug("readManifestFile", "Reading Manifest line: '" + line + "'");
            if (line == null)
               break;
            // Only trailing whitespace and control characters such as '\r' are removed. The
            // leading space is kept because it marks a continuation line.
            line = trimLine(line);
            // A manifest line starting with one space continues the previous entry. The first line
            // is always added, so the set below never runs on an empty list.
            if (first || !line.startsWith(" ")) {
               manifest.add(line);
               first = false;
            } else {
               // concatenate line
               line = line.substring(1);
               int last = manifest.size()-1;
               manifest.set(last, manifest.get(last)+line);
            }
         }
         StringBuilder buf = new StringBuilder();
         for (String entry : manifest) {
            buf.append(entry).append('\n');
         }
         log.trace("readManifestFile", "Manifest file:\n"+buf.toString()+"\n");
      }
      catch (FileNotFoundException e) {
         // A class directory or jar without a manifest is skipped like a missing library.
         return null;
      }
      return manifest;
   }
   private String getManifestAttribute(String name, List<String> manifest)
   {
      final Logger log = LogMgr.getFrameworkLogger();
      for (String line : manifest) {
         // A blank line has no colon and ends the search with null. Only attributes before the
         // first blank line (the main section) are found.
         int colon = line.indexOf(':');
         if (colon < 0) {
            log.error("getAttribute", "Malformed Manifest line: '" + line + "'");
            return null;
         }
         String attrName = line.substring(0, colon).trim();
         if (name.equals(attrName)) {
            String value = line.substring(colon+1).trim();
            log.trace("getAttribute", "Found attribute: '" + name + "=" + value + "'");
            return value;
         }
      }
      return null;
   } 
   private static String trimLine(String value)
   {
      if (value == null)
         return null;
      final int len = value.length();
      int i = len;
      // Every character up to and including ' ' counts as trailing. For example, "1.0 \r" becomes
      // "1.0".
      while (i > 0 && value.charAt(i - 1) <= ' ') {
         i--;
      }
      return i == len ? value : value.substring(0, i);
   }
}
