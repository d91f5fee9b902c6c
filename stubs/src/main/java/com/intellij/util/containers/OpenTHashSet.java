// Stands in for the host platform: written from the plug-in's callers, plain.
package com.intellij.util.containers;

import gnu.trove.THashSet;
import gnu.trove.TObjectHashingStrategy;

import java.util.Collection;

/** A trove set that also hands out its slots, so the stored copy of an equal element can be got. */
public class OpenTHashSet<T> extends THashSet<T> {
  public OpenTHashSet() {
  }

  public OpenTHashSet(TObjectHashingStrategy<T> strategy) {
    super(strategy);
  }

  public OpenTHashSet(Collection<? extends T> collection) {
    super(collection);
  }

  /** The slot of an element equal to the given one, or a negative number. */
  @Override
  public int index(T obj) {
    return super.index(obj);
  }

  @SuppressWarnings("unchecked")
  public T get(int index) {
    return (T)_set[index];
  }

  /** The stored element equal to the given one, or null. */
  public T get(T obj) {
    int index = index(obj);
    return index < 0 ? null : get(index);
  }
}
