// Stands in for the host platform: written from the plug-in's callers, plain.
package com.intellij.util.containers;

import java.util.Map;

public class HashMap<K, V> extends java.util.HashMap<K, V> {
  public HashMap() {
  }

  public HashMap(int initialCapacity) {
    super(initialCapacity);
  }

  public HashMap(Map<? extends K, ? extends V> map) {
    super(map);
  }
}
