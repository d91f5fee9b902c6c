// Stands in for the host platform: written from the plug-in's callers, plain.
package com.intellij.util;

import com.intellij.openapi.util.Key;

import java.util.HashMap;
import java.util.Map;

/** Values shared between the steps of one pattern match or completion run. */
public class ProcessingContext {
  private Map<Object, Object> myMap;

  public Object get(Object key) {
    return myMap == null ? null : myMap.get(key);
  }

  public void put(Object key, Object value) {
    if (myMap == null) myMap = new HashMap<>();
    myMap.put(key, value);
  }

  @SuppressWarnings("unchecked")
  public <T> T get(Key<T> key) {
    return (T)get((Object)key);
  }

  public <T> void put(Key<T> key, T value) {
    put((Object)key, value);
  }
}
