// Stands in for the host platform: written from the plug-in's callers, plain.
package com.intellij.openapi.util;

/** A clearable lazy value whose computation runs in one thread at a time. */
public abstract class AtomicClearableLazyValue<T> extends ClearableLazyValue<T> {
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
  public synchronized void drop() {
    myValue = null;
  }
}
