// Stands in for the host platform: written from the plug-in's callers, plain.
package com.intellij.openapi.actionSystem;

import java.util.concurrent.ConcurrentHashMap;

/** A typed name for a piece of context data; one instance per name. */
public final class DataKey<T> {
  private static final ConcurrentHashMap<String, DataKey<?>> ourKeys = new ConcurrentHashMap<>();

  private final String myName;

  private DataKey(String name) {
    myName = name;
  }

  @SuppressWarnings("unchecked")
  public static <T> DataKey<T> create(String name) {
    return (DataKey<T>)ourKeys.computeIfAbsent(name, DataKey::new);
  }

  public String getName() {
    return myName;
  }

  public boolean is(String dataId) {
    return myName.equals(dataId);
  }

  @SuppressWarnings("unchecked")
  public T getData(DataContext dataContext) {
    return dataContext == null ? null : (T)dataContext.getData(myName);
  }

  @Override
  public String toString() {
    return myName;
  }
}
