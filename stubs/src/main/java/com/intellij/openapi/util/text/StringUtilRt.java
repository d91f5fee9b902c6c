// Stands in for the host platform: written from the plug-in's callers, plain.
package com.intellij.openapi.util.text;

/** The small string helpers that also run in the console's driver process. */
public class StringUtilRt {
  public static boolean isEmpty(CharSequence s) {
    return s == null || s.length() == 0;
  }

  public static String notNullize(String s) {
    return s == null ? "" : s;
  }

  public static boolean equal(CharSequence s1, CharSequence s2, boolean caseSensitive) {
    if (s1 == s2) return true;
    if (s1 == null || s2 == null) return false;
    return caseSensitive ? s1.toString().equals(s2.toString()) : s1.toString().equalsIgnoreCase(s2.toString());
  }

  public static String convertLineSeparators(String text) {
    return text.replace("\r\n", "\n").replace('\r', '\n');
  }

  public static int parseInt(String string, int defaultValue) {
    if (string == null) return defaultValue;
    try {
      return Integer.parseInt(string);
    }
    catch (NumberFormatException e) {
      return defaultValue;
    }
  }
}
