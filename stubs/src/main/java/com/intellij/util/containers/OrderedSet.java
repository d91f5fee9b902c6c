// Stands in for the host platform: written from the plug-in's callers, plain.
package com.intellij.util.containers;

import gnu.trove.THashSet;
import gnu.trove.TObjectHashingStrategy;

import java.util.*;

/** A list without duplicates (as the hashing strategy sees them), in insertion order. */
public class OrderedSet<T> extends AbstractList<T> implements Set<T>, RandomAccess {
  private final THashSet<T> myHashSet;
  private final ArrayList<T> myElements = new ArrayList<>();
  private final TObjectHashingStrategy<T> myStrategy;

  public OrderedSet() {
    myHashSet = new THashSet<>();
    myStrategy = null;
  }

  public OrderedSet(TObjectHashingStrategy<T> strategy) {
    myHashSet = new THashSet<>(strategy);
    myStrategy = strategy;
  }

  public OrderedSet(Collection<? extends T> source) {
    this();
    addAll(source);
  }

  @Override
  public boolean add(T t) {
    if (!myHashSet.add(t)) return false;
    return myElements.add(t);
  }

  @Override
  public void add(int index, T t) {
    if (myHashSet.add(t)) myElements.add(index, t);
  }

  @Override
  public boolean remove(Object o) {
    int index = indexOf(o);
    if (index < 0) return false;
    remove(index);
    return true;
  }

  @SuppressWarnings("unchecked")
  private boolean same(T a, Object b) {
    if (myStrategy != null) return myStrategy.equals(a, (T)b);
    return a == null ? b == null : a.equals(b);
  }

  @Override
  public T remove(int index) {
    T t = myElements.remove(index);
    myHashSet.remove(t);
    return t;
  }

  @Override
  public T set(int index, T element) {
    T old = myElements.get(index);
    myHashSet.remove(old);
    myHashSet.add(element);
    return myElements.set(index, element);
  }

  @Override
  public boolean contains(Object o) {
    return myHashSet.contains(o);
  }

  @Override
  public int indexOf(Object o) {
    if (!myHashSet.contains(o)) return -1;
    for (int i = 0; i < myElements.size(); i++) {
      if (same(myElements.get(i), o)) return i;
    }
    return -1;
  }

  @Override
  public T get(int index) {
    return myElements.get(index);
  }

  @Override
  public int size() {
    return myElements.size();
  }

  @Override
  public void clear() {
    myElements.clear();
    myHashSet.clear();
  }

  @Override
  public Spliterator<T> spliterator() {
    return myElements.spliterator();
  }
}
