// Stands in for the host platform: written from the plug-in's callers, plain.
package com.intellij.psi;

import org.jetbrains.annotations.NotNull;

/** Parts of Java names. */
public class PsiNameHelper {
  /** The name after the last dot, generic arguments left out: "java.util.Map<K,V>" gives "Map". */
  @NotNull
  public static String getShortClassName(@NotNull String referenceText) {
    String name = referenceText;
    int generic = name.indexOf('<');
    if (generic >= 0) name = name.substring(0, generic);
    name = name.trim();
    return name.substring(name.lastIndexOf('.') + 1);
  }
}
