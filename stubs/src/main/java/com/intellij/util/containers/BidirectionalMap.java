// Stands in for the host platform: written from the plug-in's callers, plain.
package com.intellij.util.containers;

import java.util.*;

/** A map that also finds the keys of a value. */
public class BidirectionalMap<K, V> implements Map<K, V> {
  private final Map<K, V> myKeyToValueMap = new java.util.HashMap<>();
  private final Map<V, List<K>> myValueToKeysMap = new java.util.HashMap<>();

  @Override
  public V put(K key, V value) {
    V oldValue = myKeyToValueMap.put(key, value);
    if (oldValue != null) {
      if (oldValue.equals(value)) return oldValue;
      removeKey(oldValue, key);
    }
    myValueToKeysMap.computeIfAbsent(value, v -> new ArrayList<>()).add(key);
    return oldValue;
  }

  private void removeKey(V value, Object key) {
    List<K> keys = myValueToKeysMap.get(value);
    if (keys == null) return;
    keys.remove(key);
    if (keys.isEmpty()) myValueToKeysMap.remove(value);
  }

  public List<K> getKeysByValue(V value) {
    return myValueToKeysMap.get(value);
  }

  public void removeValue(V value) {
    List<K> keys = myValueToKeysMap.remove(value);
    if (keys != null) {
      for (K key : keys) myKeyToValueMap.remove(key);
    }
  }

  @Override
  public V remove(Object key) {
    V value = myKeyToValueMap.remove(key);
    if (value != null) removeKey(value, key);
    return value;
  }

  @Override
  public void clear() {
    myKeyToValueMap.clear();
    myValueToKeysMap.clear();
  }

  @Override
  public V get(Object key) {
    return myKeyToValueMap.get(key);
  }

  @Override
  public int size() {
    return myKeyToValueMap.size();
  }

  @Override
  public boolean isEmpty() {
    return myKeyToValueMap.isEmpty();
  }

  @Override
  public boolean containsKey(Object key) {
    return myKeyToValueMap.containsKey(key);
  }

  @Override
  public boolean containsValue(Object value) {
    return myValueToKeysMap.containsKey(value);
  }

  @Override
  public void putAll(Map<? extends K, ? extends V> t) {
    for (Entry<? extends K, ? extends V> e : t.entrySet()) put(e.getKey(), e.getValue());
  }

  @Override
  public Set<K> keySet() {
    return Collections.unmodifiableSet(myKeyToValueMap.keySet());
  }

  @Override
  public Collection<V> values() {
    return Collections.unmodifiableCollection(myKeyToValueMap.values());
  }

  @Override
  public Set<Entry<K, V>> entrySet() {
    return Collections.unmodifiableSet(myKeyToValueMap.entrySet());
  }
}
