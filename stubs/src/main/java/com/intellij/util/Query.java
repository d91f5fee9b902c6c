// Stands in for the host platform: written from the plug-in's callers, plain.
package com.intellij.util;

import java.util.Collection;

/** A lazy search: it runs when its results are asked for. */
public interface Query<Result> extends Iterable<Result> {
  Collection<Result> findAll();

  Result findFirst();

  boolean forEach(Processor<Result> consumer);

  Result[] toArray(Result[] a);
}
