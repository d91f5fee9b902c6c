// Stands in for the host platform: written from the plug-in's callers, plain.
package com.intellij.lang.properties;

import org.jetbrains.annotations.Nullable;

/** One key = value entry of a properties file. */
public interface IProperty {
  /** The key with the escapes decoded. */
  @Nullable
  String getKey();

  /** The value with the escapes and line continuations decoded. */
  @Nullable
  String getValue();
}
