// Stands in for the host platform: written from the plug-in's callers, plain.
package com.intellij.util.containers;

import java.util.*;
import java.util.concurrent.ConcurrentMap;

/** A map that creates the value of a missing key with create() and keeps it. Null values are allowed. */
public abstract class ConcurrentFactoryMap<K, V> implements Map<K, V> {
  private static final Object NULL = new Object();
  private final ConcurrentMap<Object, Object> myMap = new java.util.concurrent.ConcurrentHashMap<>();

  protected abstract V create(K key);

  private static Object wrap(Object o) {
    return o == null ? NULL : o;
  }

  @SuppressWarnings("unchecked")
  private static <T> T unwrap(Object o) {
    return o == NULL ? null : (T)o;
  }

  @Override
  @SuppressWarnings("unchecked")
  public V get(Object key) {
    Object k = wrap(key);
    Object value = myMap.get(k);
    if (value == null) {
      value = wrap(create((K)key));
      Object prev = myMap.putIfAbsent(k, value);
      if (prev != null) value = prev;
    }
    return unwrap(value);
  }

  @Override
  public V put(K key, V value) {
    return unwrap(myMap.put(wrap(key), wrap(value)));
  }

  @Override
  public V remove(Object key) {
    return unwrap(myMap.remove(wrap(key)));
  }

  @Override
  public int size() {
    return myMap.size();
  }

  @Override
  public boolean isEmpty() {
    return myMap.isEmpty();
  }

  @Override
  public boolean containsKey(Object key) {
    return myMap.containsKey(wrap(key));
  }

  @Override
  public boolean containsValue(Object value) {
    return myMap.containsValue(wrap(value));
  }

  @Override
  public void putAll(Map<? extends K, ? extends V> m) {
    for (Entry<? extends K, ? extends V> e : m.entrySet()) put(e.getKey(), e.getValue());
  }

  @Override
  public void clear() {
    myMap.clear();
  }

  @Override
  public Set<K> keySet() {
    Set<K> result = new LinkedHashSet<>();
    for (Object k : myMap.keySet()) result.add(unwrap(k));
    return result;
  }

  @Override
  public Collection<V> values() {
    List<V> result = new ArrayList<>();
    for (Object v : myMap.values()) result.add(unwrap(v));
    return result;
  }

  @Override
  public Set<Entry<K, V>> entrySet() {
    Set<Entry<K, V>> result = new LinkedHashSet<>();
    for (Entry<Object, Object> e : myMap.entrySet()) result.add(new AbstractMap.SimpleEntry<>(unwrap(e.getKey()), unwrap(e.getValue())));
    return result;
  }
}
