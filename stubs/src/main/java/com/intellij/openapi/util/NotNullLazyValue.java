// Stands in for the host platform: written from the plug-in's callers, plain.
package com.intellij.openapi.util;

/** A value computed on first use. */
public abstract class NotNullLazyValue<T> {
  private T myValue;

  protected abstract T compute();

  public T getValue() {
    T value = myValue;
    if (value == null) {
      value = compute();
      myValue = value;
    }
    return value;
  }

  public boolean isComputed() {
    return myValue != null;
  }
}
