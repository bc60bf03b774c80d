package ifs.fnd.service;

/**
 * Reads configuration from the JVM system properties.
 */
public class IfsProperties
{
   /**
    * Returns the system property as a boolean ("true" in any case), or the default when it is not
    * set.
    */
   public static boolean getProperty(String name, boolean defaultValue)
   {
      String value = System.getProperty(name);
      return value == null ? defaultValue : Boolean.parseBoolean(value);
   }
}
