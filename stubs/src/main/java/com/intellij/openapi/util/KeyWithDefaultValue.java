// Stands in for the host platform: written from the plug-in's callers, plain.
package com.intellij.openapi.util;

public abstract class KeyWithDefaultValue<T> extends Key<T> {
  public KeyWithDefaultValue(String name) {
    super(name);
  }

  public abstract T getDefaultValue();

  public static <T> KeyWithDefaultValue<T> create(String name, final T defValue) {
    return new KeyWithDefaultValue<T>(name) {
      @Override
      public T getDefaultValue() {
        return defValue;
      }
    };
  }
}
