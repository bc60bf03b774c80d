package ifs.fnd.base;

import java.util.Locale;

/**
 * Constants for the framework.
 */
public final class FndConstants {
   /**
    * Private, so the class is never instantiated and only holds constants. defaultLanguage is
    * derived from defaultLocale, so for Locale.US it is "en", and it must stay declared after
    * defaultLocale.
    */
   private FndConstants() {
   }

   /** The default locale. */
   public static final Locale defaultLocale = Locale.US;

   /** The default language, the language code of the default locale. */
   public static final String defaultLanguage = defaultLocale.getLanguage();

   /** The name of the user role. */
   public static final String USER_ROLE = "IFSUser";

   /**
    * The CONNECT role.
    */
   public static final String CONNECT = "CONNECT";

   /** The name of the role allowing debugging. */
   public static final String DEBUGGER_ROLE = "IFSDebugger";

   /** The name of the debugger privilege. */
   public static final String DEBUGGER = "DEBUGGER";

   /** The name of the role granted to all trusted External Modules. */
   public static final String TRUSTED_MODULE_ROLE = "IFSTrustedExternalModule";

   /** The name of the privilege allowing impersonation of users. */
   public static final String IMPERSONATE_USER = "IMPERSONATE USER";

   /** The JBoss security domain. */
   public static final String JBOSS_SECURITY_DOMAIN = "IFSApplications";

   /** The name of the system user. */
   public static final String SYSTEM_USER = "IFSSYS";

   /**
    * The record separator (ASCII code 30, octal 036, hex 0x1e).
    */
   public static final String RECORD_SEPARATOR = new String(new char[]{0x1e});

   /**
    * The field separator, the ASCII unit separator (ASCII code 31, octal 037, hex 0x1f).
    */
   public static final String FIELD_SEPARATOR = new String(new char[]{0x1f});

   /**
    * The group separator separates groups.
    */
   public static final String GROUP_SEPARATOR = new String(new char[]{0x1d});

}
