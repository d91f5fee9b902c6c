// Stands in for the host platform: written from the plug-in's callers, plain.
package com.intellij.psi;

/** Names of common Java classes. */
public interface CommonClassNames {
  String JAVA_LANG_STRING = "java.lang.String";
  String JAVA_LANG_OBJECT = "java.lang.Object";
}
