// Stands in for the host platform: written from the plug-in's callers, plain.
package com.intellij.util.xml;

import org.jetbrains.annotations.Nullable;

/** A value of a model (an attribute's, a tag's): the value converted to its type, and its text. */
public interface GenericValue<T> {
  @Nullable
  T getValue();

  /** The value as text; by default the converted value's string form. */
  @Nullable
  default String getStringValue() {
    T value = getValue();
    return value == null ? null : value.toString();
  }
}
