// Stands in for the host platform: written from the plug-in's callers, plain.
package com.intellij.util.containers;

import java.util.*;

/** A map from a key to a collection of values (a list, or a set for createSet()). */
public class MultiMap<K, V> {
  private final Map<K, Collection<V>> myMap = new java.util.HashMap<>();
  private final boolean mySet;

  public MultiMap() {
    this(false);
  }

  private MultiMap(boolean set) {
    mySet = set;
  }

  public static <K, V> MultiMap<K, V> create() {
    return new MultiMap<>();
  }

  public static <K, V> MultiMap<K, V> createSet() {
    return new MultiMap<>(true);
  }

  protected Collection<V> createCollection() {
    // Set-backed values keep insertion order in this stub because it uses LinkedHashSet; the
    // platform's createSet does not promise any order for a key's values, so callers should not
    // rely on it.
    return mySet ? new LinkedHashSet<>() : new ArrayList<>();
  }

  public void putValue(K key, V value) {
    myMap.computeIfAbsent(key, k -> createCollection()).add(value);
  }

  public void putValues(K key, Collection<? extends V> values) {
    myMap.computeIfAbsent(key, k -> createCollection()).addAll(values);
  }

  public void putAllValues(MultiMap<? extends K, ? extends V> from) {
    for (Map.Entry<? extends K, ? extends Collection<? extends V>> e : from.entrySetRaw()) putValues(e.getKey(), e.getValue());
  }

  private Set<Map.Entry<K, Collection<V>>> entrySetRaw() {
    return myMap.entrySet();
  }

  /** The values of a key; an empty collection when there are none. */
  public Collection<V> get(K key) {
    Collection<V> values = myMap.get(key);
    return values == null ? Collections.emptyList() : values;
  }

  public Collection<V> getModifiable(K key) {
    return myMap.computeIfAbsent(key, k -> createCollection());
  }

  public boolean remove(K key, V value) {
    Collection<V> values = myMap.get(key);
    if (values == null || !values.remove(value)) return false;
    if (values.isEmpty()) myMap.remove(key);
    return true;
  }

  public Collection<V> remove(K key) {
    return myMap.remove(key);
  }

  public boolean containsKey(K key) {
    return myMap.containsKey(key);
  }

  public boolean containsScalarValue(V value) {
    for (Collection<V> values : myMap.values()) {
      if (values.contains(value)) return true;
    }
    return false;
  }

  public Set<K> keySet() {
    return myMap.keySet();
  }

  public Collection<? extends V> values() {
    List<V> result = new ArrayList<>();
    for (Collection<V> values : myMap.values()) result.addAll(values);
    return result;
  }

  public Set<Map.Entry<K, Collection<V>>> entrySet() {
    return myMap.entrySet();
  }

  public boolean isEmpty() {
    return myMap.isEmpty();
  }

  public int size() {
    return myMap.size();
  }

  public void clear() {
    myMap.clear();
  }

  @Override
  public String toString() {
    return myMap.toString();
  }
}
