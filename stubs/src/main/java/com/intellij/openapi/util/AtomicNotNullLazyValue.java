// Stands in for the host platform: written from the plug-in's callers, plain.
package com.intellij.openapi.util;

/** A value computed once, on first use, by one thread. */
public abstract class AtomicNotNullLazyValue<T> extends NotNullLazyValue<T> {
  private volatile T myValue;

  @Override
  public T getValue() {
    T value = myValue;
    if (value != null) return value;
    synchronized (this) {
      value = myValue;
      if (value == null) {
        value = compute();
        myValue = value;
      }
    }
    return value;
  }

  @Override
  public boolean isComputed() {
    return myValue != null;
  }
}
