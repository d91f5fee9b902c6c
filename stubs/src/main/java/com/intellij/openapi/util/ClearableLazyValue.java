// Stands in for the host platform: written from the plug-in's callers, plain.
package com.intellij.openapi.util;

/** A value computed on first use and computed again after drop(). */
public abstract class ClearableLazyValue<T> {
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

  public void drop() {
    myValue = null;
  }
}
