// Stands in for the host platform: written from the plug-in's callers, plain.
package com.intellij.util.containers;

import java.util.Map;

public class ConcurrentHashMap<K, V> extends java.util.concurrent.ConcurrentHashMap<K, V> {
  public ConcurrentHashMap() {
  }

  public ConcurrentHashMap(Map<? extends K, ? extends V> map) {
    super(map);
  }
}
