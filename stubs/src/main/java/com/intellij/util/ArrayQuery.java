// Stands in for the host platform: written from the plug-in's callers, plain.
package com.intellij.util;

import java.util.*;

public class ArrayQuery<T> implements Query<T> {
  private final List<T> myArray;

  @SafeVarargs
  public ArrayQuery(T... array) {
    myArray = Arrays.asList(array);
  }

  @Override
  public Collection<T> findAll() {
    return myArray;
  }

  @Override
  public T findFirst() {
    return myArray.isEmpty() ? null : myArray.get(0);
  }

  @Override
  public boolean forEach(Processor<T> consumer) {
    for (T t : myArray) {
      if (!consumer.process(t)) return false;
    }
    return true;
  }

  @Override
  public T[] toArray(T[] a) {
    return myArray.toArray(a);
  }

  @Override
  public Iterator<T> iterator() {
    return myArray.iterator();
  }
}
