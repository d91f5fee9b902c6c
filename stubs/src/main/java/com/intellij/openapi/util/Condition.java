// Stands in for the host platform: written from the plug-in's callers, plain.
package com.intellij.openapi.util;

public interface Condition<T> {
  boolean value(T t);

  @SuppressWarnings("rawtypes")
  Condition TRUE = o -> true;
  @SuppressWarnings("rawtypes")
  Condition FALSE = o -> false;
}
