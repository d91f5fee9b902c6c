// Stands in for the host platform: written from the plug-in's callers, plain.
package com.intellij.util.containers;

import com.intellij.openapi.util.Condition;
import com.intellij.util.Function;
import com.intellij.util.Processor;
import com.intellij.util.SmartList;
import gnu.trove.THashMap;
import gnu.trove.TObjectHashingStrategy;
import gnu.trove.TObjectIdentityHashingStrategy;

import java.lang.reflect.Array;
import java.util.*;
import java.util.concurrent.CopyOnWriteArrayList;

public class ContainerUtil {
  /** Hashing by equals() and hashCode(). */
  @SuppressWarnings("rawtypes")
  private static final TObjectHashingStrategy CANONICAL = new TObjectHashingStrategy() {
    @Override
    public int computeHashCode(Object o) {
      return o == null ? 0 : o.hashCode();
    }

    @Override
    public boolean equals(Object o1, Object o2) {
      return o1 == null ? o2 == null : o1.equals(o2);
    }
  };

  @SuppressWarnings("unchecked")
  public static <T> TObjectHashingStrategy<T> canonicalStrategy() {
    return (TObjectHashingStrategy<T>)CANONICAL;
  }

  public static <T> TObjectHashingStrategy<T> identityStrategy() {
    return new TObjectIdentityHashingStrategy<>();
  }

  // creation

  public static <T> ArrayList<T> newArrayList() {
    return new ArrayList<>();
  }

  @SafeVarargs
  public static <T> ArrayList<T> newArrayList(T... elements) {
    return new ArrayList<>(Arrays.asList(elements));
  }

  public static <T> ArrayList<T> newArrayList(Iterable<? extends T> elements) {
    ArrayList<T> result = new ArrayList<>();
    for (T t : elements) result.add(t);
    return result;
  }

  public static <T> List<T> newSmartList() {
    return new SmartList<>();
  }

  public static <K, V> java.util.HashMap<K, V> newHashMap() {
    return new java.util.HashMap<>();
  }

  public static <K, V> java.util.HashMap<K, V> newHashMap(Map<? extends K, ? extends V> map) {
    return new java.util.HashMap<>(map);
  }

  public static <K, V> LinkedHashMap<K, V> newLinkedHashMap() {
    return new LinkedHashMap<>();
  }

  public static <K, V> LinkedHashMap<K, V> newLinkedHashMap(Map<? extends K, ? extends V> map) {
    return new LinkedHashMap<>(map);
  }

  public static <T> java.util.HashSet<T> newHashSet() {
    return new java.util.HashSet<>();
  }

  @SafeVarargs
  public static <T> java.util.HashSet<T> newHashSet(T... elements) {
    return new java.util.HashSet<>(Arrays.asList(elements));
  }

  public static <T> java.util.HashSet<T> newHashSet(Iterable<? extends T> elements) {
    java.util.HashSet<T> result = new java.util.HashSet<>();
    for (T t : elements) result.add(t);
    return result;
  }

  public static <T> LinkedHashSet<T> newLinkedHashSet() {
    return new LinkedHashSet<>();
  }

  public static <K, V> Map<K, V> newTroveMap(TObjectHashingStrategy<K> strategy) {
    return new THashMap<>(strategy);
  }

  /** A map from each value's key (as the convertor gives it) to the value, in iteration order. */
  public static <K, V> Map<K, V> newMapFromValues(Iterator<V> values, Convertor<V, K> keyConvertor) {
    Map<K, V> map = new java.util.HashMap<>();
    while (values.hasNext()) {
      V value = values.next();
      map.put(keyConvertor.convert(value), value);
    }
    return map;
  }

  public static <T> List<T> createLockFreeCopyOnWriteList() {
    return new CopyOnWriteArrayList<>();
  }

  public static <T> List<T> createMaybeSingletonList(T element) {
    return element == null ? Collections.emptyList() : Collections.singletonList(element);
  }

  public static <T> List<T> emptyList() {
    return Collections.emptyList();
  }

  @SafeVarargs
  public static <T> List<T> list(T... elements) {
    return elements.length == 0 ? Collections.emptyList() : Arrays.asList(elements);
  }

  @SafeVarargs
  public static <T> Set<T> set(T... elements) {
    return new java.util.HashSet<>(Arrays.asList(elements));
  }

  // adding

  @SafeVarargs
  public static <T, C extends Collection<? super T>> C addAll(C collection, T... elements) {
    Collections.addAll(collection, elements);
    return collection;
  }

  public static <T, C extends Collection<? super T>> C addAll(C collection, Iterable<? extends T> elements) {
    for (T t : elements) collection.add(t);
    return collection;
  }

  public static <T> void addAllNotNull(Collection<T> collection, Collection<? extends T> elements) {
    if (elements == null) return;
    for (T t : elements) {
      if (t != null) collection.add(t);
    }
  }

  public static <T> void addIfNotNull(T element, Collection<T> result) {
    if (element != null) result.add(element);
  }

  public static <T> void addIfNotNull(Collection<T> result, T element) {
    if (element != null) result.add(element);
  }

  public static <K, V> void putIfNotNull(K key, V value, Map<K, V> result) {
    if (value != null) result.put(key, value);
  }

  // searching

  public static <T> T getFirstItem(Collection<? extends T> items) {
    return items == null || items.isEmpty() ? null : items.iterator().next();
  }

  public static <T> T getFirstItem(Collection<? extends T> items, T defaultItem) {
    return items == null || items.isEmpty() ? defaultItem : items.iterator().next();
  }

  public static <T> T getLastItem(List<? extends T> list) {
    return list == null || list.isEmpty() ? null : list.get(list.size() - 1);
  }

  public static <T> T find(Iterable<? extends T> iterable, Condition<? super T> condition) {
    for (T t : iterable) {
      if (condition.value(t)) return t;
    }
    return null;
  }

  public static <T> T find(T[] array, Condition<? super T> condition) {
    for (T t : array) {
      if (condition.value(t)) return t;
    }
    return null;
  }

  public static <T> List<T> findAll(Collection<? extends T> collection, Condition<? super T> condition) {
    List<T> result = new ArrayList<>();
    for (T t : collection) {
      if (condition.value(t)) result.add(t);
    }
    return result;
  }

  public static <T> List<T> findAll(T[] array, Condition<? super T> condition) {
    return findAll(Arrays.asList(array), condition);
  }

  public static <T, V> List<T> findAll(Collection<? extends V> collection, Class<T> instanceOf) {
    List<T> result = new ArrayList<>();
    for (V v : collection) {
      if (instanceOf.isInstance(v)) result.add(instanceOf.cast(v));
    }
    return result;
  }

  public static <T, V> List<T> findAll(V[] array, Class<T> instanceOf) {
    return findAll(Arrays.asList(array), instanceOf);
  }

  @SuppressWarnings("unchecked")
  public static <T, V> T[] findAllAsArray(Collection<? extends V> collection, Class<T> instanceOf) {
    List<T> list = findAll(collection, instanceOf);
    return list.toArray((T[])Array.newInstance(instanceOf, list.size()));
  }

  public static <T, V> T[] findAllAsArray(V[] array, Class<T> instanceOf) {
    return findAllAsArray(Arrays.asList(array), instanceOf);
  }

  public static <T, V> T findInstance(Iterable<V> iterable, Class<T> aClass) {
    for (V v : iterable) {
      if (aClass.isInstance(v)) return aClass.cast(v);
    }
    return null;
  }

  public static <T, V> T findInstance(V[] array, Class<T> aClass) {
    return findInstance(Arrays.asList(array), aClass);
  }

  // processing and mapping

  public static <T> boolean process(Iterable<? extends T> iterable, Processor<? super T> processor) {
    for (T t : iterable) {
      if (!processor.process(t)) return false;
    }
    return true;
  }

  public static <T> boolean process(T[] array, Processor<? super T> processor) {
    for (T t : array) {
      if (!processor.process(t)) return false;
    }
    return true;
  }

  public static <T, V> List<V> map(Iterable<? extends T> iterable, Function<? super T, ? extends V> mapping) {
    List<V> result = new ArrayList<>();
    for (T t : iterable) result.add(mapping.fun(t));
    return result;
  }

  public static <T, V> List<V> map(T[] array, Function<? super T, ? extends V> mapping) {
    return map(Arrays.asList(array), mapping);
  }

  public static <T, V> List<V> map2List(Collection<? extends T> collection, Function<? super T, ? extends V> mapper) {
    return map(collection, mapper);
  }

  public static <T, V> List<V> map2List(T[] array, Function<? super T, ? extends V> mapper) {
    return map(Arrays.asList(array), mapper);
  }

  public static <T, V> Set<V> map2Set(Collection<? extends T> collection, Function<? super T, ? extends V> mapper) {
    Set<V> result = new java.util.HashSet<>();
    for (T t : collection) result.add(mapper.fun(t));
    return result;
  }

  public static <T, V> V[] map2Array(Collection<? extends T> collection, V[] to, Function<? super T, ? extends V> mapper) {
    return map(collection, mapper).toArray(to);
  }

  public static <T, V> List<V> mapNotNull(Iterable<? extends T> iterable, Function<? super T, ? extends V> mapping) {
    List<V> result = new ArrayList<>();
    for (T t : iterable) {
      V v = mapping.fun(t);
      if (v != null) result.add(v);
    }
    return result;
  }

  public static <T, V> List<V> mapNotNull(T[] array, Function<? super T, ? extends V> mapping) {
    return mapNotNull(Arrays.asList(array), mapping);
  }

  /** Groups the elements by the key that the convertor gives each. */
  public static <T, K> Map<K, Set<T>> classify(Iterator<? extends T> iterator, Convertor<? super T, ? extends K> keyConvertor) {
    Map<K, Set<T>> result = new LinkedHashMap<>();
    while (iterator.hasNext()) {
      T t = iterator.next();
      result.computeIfAbsent(keyConvertor.convert(t), k -> new LinkedHashSet<>()).add(t);
    }
    return result;
  }

  @SafeVarargs
  public static <T> List<T> concat(List<? extends T>... lists) {
    List<T> result = new ArrayList<>();
    for (List<? extends T> list : lists) result.addAll(list);
    return result;
  }

  public static <T> Collection<T> subtract(Collection<T> from, Collection<T> what) {
    Set<T> result = new LinkedHashSet<>(from);
    result.removeAll(what);
    return result;
  }

  public static <T> boolean intersects(Collection<? extends T> c1, Collection<? extends T> c2) {
    for (T t : c1) {
      if (c2.contains(t)) return true;
    }
    return false;
  }
}
