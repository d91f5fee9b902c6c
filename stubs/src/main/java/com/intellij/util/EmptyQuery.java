// Stands in for the host platform: written from the plug-in's callers, plain.
package com.intellij.util;

import java.util.*;

public class EmptyQuery<R> implements Query<R> {
  private static final EmptyQuery<?> EMPTY_QUERY_INSTANCE = new EmptyQuery<>();

  @SuppressWarnings("unchecked")
  public static <T> Query<T> getEmptyQuery() {
    return (Query<T>)EMPTY_QUERY_INSTANCE;
  }

  @Override
  public Collection<R> findAll() {
    return Collections.emptyList();
  }

  @Override
  public R findFirst() {
    return null;
  }

  @Override
  public boolean forEach(Processor<R> consumer) {
    return true;
  }

  @Override
  public R[] toArray(R[] a) {
    return a;
  }

  @Override
  public Iterator<R> iterator() {
    return Collections.emptyIterator();
  }
}
