// Stands in for the host platform: written from the plug-in's callers, plain.
package com.intellij.util;

import java.util.*;

/** A query whose results come from processResults, gathered without duplicates. */
public abstract class AbstractQuery<Result> implements Query<Result> {
  protected abstract boolean processResults(Processor<Result> consumer);

  @Override
  public Collection<Result> findAll() {
    Set<Result> result = new LinkedHashSet<>();
    forEach(t -> {
      result.add(t);
      return true;
    });
    return new ArrayList<>(result);
  }

  @Override
  public Result findFirst() {
    List<Result> result = new ArrayList<>(1);
    forEach(t -> {
      result.add(t);
      return false;
    });
    return result.isEmpty() ? null : result.get(0);
  }

  @Override
  public boolean forEach(Processor<Result> consumer) {
    Set<Result> seen = new HashSet<>();
    return processResults(t -> !seen.add(t) || consumer.process(t));
  }

  @Override
  public Result[] toArray(Result[] a) {
    return findAll().toArray(a);
  }

  @Override
  public Iterator<Result> iterator() {
    return findAll().iterator();
  }
}
