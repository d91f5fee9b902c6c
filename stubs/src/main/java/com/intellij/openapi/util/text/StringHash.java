// Stands in for the host platform: written from the plug-in's callers, plain.
package com.intellij.openapi.util.text;

/** A 64-bit hash of a string, for telling strings apart without showing them. */
public class StringHash {
  public static long calc(String s) {
    if (s == null) return 0;
    long h = 1125899906842597L;
    for (int i = 0; i < s.length(); i++) h = 31 * h + s.charAt(i);
    return h;
  }
}
