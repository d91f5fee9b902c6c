// Stands in for the host platform: written from the plug-in's callers, plain.
package com.intellij.openapi.util;

import java.util.Locale;

public class SystemInfo {
  public static final String OS_NAME = System.getProperty("os.name");
  private static final String OS_LOWER = OS_NAME.toLowerCase(Locale.ENGLISH);
  public static final boolean isWindows = OS_LOWER.startsWith("windows");
  public static final boolean isMac = OS_LOWER.startsWith("mac");
  public static final boolean isLinux = OS_LOWER.startsWith("linux");
  public static final boolean isUnix = !isWindows;
  /**
   * This ignores the idea.case.sensitive.fs system property, which the platform also checks.
   */
  public static final boolean isFileSystemCaseSensitive = !isWindows && !isMac;
  public static final String JAVA_VERSION = System.getProperty("java.version");
}
