// Stands in for the host platform: written from the plug-in's callers, plain.
package com.intellij.util;

public class SystemProperties {
  public static String getUserHome() {
    return System.getProperty("user.home");
  }

  public static String getUserName() {
    return System.getProperty("user.name");
  }

  public static String getJavaHome() {
    return System.getProperty("java.home");
  }

  public static String getLineSeparator() {
    return System.lineSeparator();
  }

  public static boolean getBooleanProperty(String key, boolean defaultValue) {
    String value = System.getProperty(key);
    return value == null ? defaultValue : Boolean.parseBoolean(value);
  }

  public static int getIntProperty(String key, int defaultValue) {
    try {
      return Integer.parseInt(System.getProperty(key));
    }
    catch (NumberFormatException e) {
      return defaultValue;
    }
  }
}
