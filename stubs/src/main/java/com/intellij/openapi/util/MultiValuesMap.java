// Stands in for the host platform: written from the plug-in's callers, plain.
package com.intellij.openapi.util;

import java.util.*;

/** A map from a key to a collection of values. */
public class MultiValuesMap<K, V> {
  private final Map<K, Collection<V>> myBaseMap;
  private final boolean myOrdered;

  public MultiValuesMap() {
    this(false);
  }

  public MultiValuesMap(boolean ordered) {
    myOrdered = ordered;
    myBaseMap = ordered ? new LinkedHashMap<>() : new HashMap<>();
  }

  public void putAll(K key, Collection<V> values) {
    for (V v : values) put(key, v);
  }

  public void put(K key, V value) {
    myBaseMap.computeIfAbsent(key, k -> myOrdered ? new LinkedHashSet<>() : new HashSet<>()).add(value);
  }

  public Collection<V> get(K key) {
    return myBaseMap.get(key);
  }

  public Set<K> keySet() {
    return myBaseMap.keySet();
  }

  public Collection<V> values() {
    List<V> result = new ArrayList<>();
    for (Collection<V> c : myBaseMap.values()) result.addAll(c);
    return result;
  }

  public void remove(K key, V value) {
    Collection<V> values = myBaseMap.get(key);
    if (values != null) {
      values.remove(value);
      if (values.isEmpty()) myBaseMap.remove(key);
    }
  }

  public Collection<V> removeAll(K key) {
    return myBaseMap.remove(key);
  }

  public Set<Map.Entry<K, Collection<V>>> entrySet() {
    return myBaseMap.entrySet();
  }

  public boolean containsKey(K key) {
    return myBaseMap.containsKey(key);
  }

  public boolean isEmpty() {
    return myBaseMap.isEmpty();
  }

  public void clear() {
    myBaseMap.clear();
  }

  public V getFirst(K key) {
    Collection<V> values = myBaseMap.get(key);
    return values == null || values.isEmpty() ? null : values.iterator().next();
  }
}
