// Stands in for the host platform: written from the plug-in's callers, plain.
package com.intellij.openapi.util;

import java.util.Arrays;

public class Comparing {
  public static <T> boolean equal(T a, T b) {
    if (a == b) return true;
    if (a == null || b == null) return false;
    if (a instanceof Object[] && b instanceof Object[]) return Arrays.deepEquals((Object[])a, (Object[])b);
    return a.equals(b);
  }

  public static boolean equal(String a, String b) {
    return a == null ? b == null : a.equals(b);
  }

  public static boolean equal(CharSequence a, CharSequence b, boolean caseSensitive) {
    if (a == b) return true;
    if (a == null || b == null) return false;
    return caseSensitive ? a.toString().equals(b.toString()) : a.toString().equalsIgnoreCase(b.toString());
  }

  public static boolean strEqual(String a, String b) {
    return strEqual(a, b, true);
  }

  /** Null and the empty string count as equal. */
  public static boolean strEqual(String a, String b, boolean caseSensitive) {
    return equal(a == null ? "" : a, b == null ? "" : b, caseSensitive);
  }

  /** Nulls sort first. */
  public static <T extends Comparable<? super T>> int compare(T a, T b) {
    if (a == b) return 0;
    if (a == null) return -1;
    if (b == null) return 1;
    return a.compareTo(b);
  }

  public static int compare(int a, int b) {
    return Integer.compare(a, b);
  }

  public static int compare(long a, long b) {
    return Long.compare(a, b);
  }

  public static int compare(boolean a, boolean b) {
    return Boolean.compare(a, b);
  }

  public static int hashcode(Object o) {
    return o == null ? 0 : o.hashCode();
  }
}
