// Stands in for the host platform: written from the plug-in's callers, plain.
package com.intellij.util.xml;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Collection;
import java.util.List;

/**
 * Merges several implementations of an interface into one object: a method call goes to the
 * implementations as the registered strategies say (by default, the first non-null result; results
 * that are lists are joined; results of a type with a merging strategy are merged by it).
 */
public interface ModelMerger {
  <T> T mergeModels(Class<T> aClass, Collection<? extends T> implementations);

  @SuppressWarnings("unchecked")
  <T> T mergeModels(Class<T> aClass, T... implementations);

  /** Strategies added later are asked first. */
  <T> void addInvocationStrategy(Class<T> aClass, InvocationStrategy<T> strategy);

  <T> void addMergingStrategy(Class<T> aClass, MergingStrategy<T> strategy);

  abstract class InvocationStrategy<T> {
    public abstract boolean accepts(Method method);

    public abstract Object invokeMethod(JavaMethod method, T proxy, Object[] args, List<T> implementations)
      throws IllegalAccessException, InvocationTargetException;
  }

  abstract class MergingStrategy<T> {
    public abstract T mergeChildren(Class<T> type, List<T> implementations);
  }
}
