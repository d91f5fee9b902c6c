// Stands in for the host platform: written from the plug-in's callers, plain.
package com.intellij.util;

public class ObjectUtils {
  public static <T> T assertNotNull(T t) {
    if (t == null) throw new IllegalStateException("unexpected null");
    return t;
  }

  public static <T> T chooseNotNull(T t1, T t2) {
    return t1 == null ? t2 : t1;
  }

  public static <T> T notNull(T value, T defaultValue) {
    return value == null ? defaultValue : value;
  }

  @SafeVarargs
  public static <T> T coalesce(T... o) {
    for (T t : o) {
      if (t != null) return t;
    }
    return null;
  }

  public static <T> T tryCast(Object obj, Class<T> clazz) {
    return clazz.isInstance(obj) ? clazz.cast(obj) : null;
  }
}
