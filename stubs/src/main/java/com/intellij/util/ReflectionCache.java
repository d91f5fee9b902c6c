// Stands in for the host platform: written from the plug-in's callers, plain.
package com.intellij.util;

public class ReflectionCache {
  public static boolean isInstance(Object instance, Class<?> aClass) {
    return aClass.isInstance(instance);
  }

  public static boolean isAssignable(Class<?> ancestor, Class<?> descendant) {
    return ancestor.isAssignableFrom(descendant);
  }
}
