// Stands in for the host platform: written from the plug-in's callers, plain.
package com.intellij.openapi.util;

public class Conditions {
  @SuppressWarnings("unchecked")
  public static <T> Condition<T> alwaysTrue() {
    return (Condition<T>)Condition.TRUE;
  }

  @SuppressWarnings("unchecked")
  public static <T> Condition<T> alwaysFalse() {
    return (Condition<T>)Condition.FALSE;
  }

  public static <T> Condition<T> not(Condition<T> c) {
    return t -> !c.value(t);
  }

  public static <T> Condition<T> instanceOf(Class<?> aClass) {
    return aClass::isInstance;
  }
}
