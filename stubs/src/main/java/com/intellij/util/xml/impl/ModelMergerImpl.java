// Stands in for the host platform: written from the plug-in's callers, plain.
package com.intellij.util.xml.impl;

import com.intellij.util.xml.JavaMethod;
import com.intellij.util.xml.MergedObject;
import com.intellij.util.xml.ModelMerger;
import org.jetbrains.annotations.NotNull;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

/**
 * Merges implementations of an interface into a proxy that also is a {@link MergedObject}. A call is
 * given to the newest strategy registered for the interface (or a super interface) that accepts the
 * method; without one: a void method is called on every implementation, a list result joins all
 * the lists, a result whose type has a merging strategy merges the results, and any other gives the
 * first non-null result.
 */
public class ModelMergerImpl implements ModelMerger {
  /**
   * Keeps invocation and merging strategies as arrays of an interface and its strategy, and the
   * proxies it builds look these lists up when a call arrives, so a strategy added after a merge
   * still affects that proxy. mergeModels drops null implementations and returns a single
   * remaining one unwrapped. Zero or several give a proxy whose handler returns the implementation
   * list for MergedObject methods and bases equals and hashCode on that list.
   */
  private final List<Object[]> myInvocationStrategies = new ArrayList<>();
  private final List<Object[]> myMergingStrategies = new ArrayList<>();

  @Override
  public <T> T mergeModels(Class<T> aClass, Collection<? extends T> implementations) {
    List<T> list = new ArrayList<>();
    for (T implementation : implementations) {
      if (implementation != null) list.add(implementation);
    }
    if (list.size() == 1) return list.get(0);
    return aClass.cast(Proxy.newProxyInstance(aClass.getClassLoader(), new Class<?>[]{aClass, MergedObject.class},
                                              new MergingHandler<>(aClass, list)));
  }

  @SafeVarargs
  @Override
  public final <T> T mergeModels(Class<T> aClass, T... implementations) {
    return mergeModels(aClass, Arrays.asList(implementations));
  }

  @Override
  public <T> void addInvocationStrategy(Class<T> aClass, InvocationStrategy<T> strategy) {
    myInvocationStrategies.add(new Object[]{aClass, strategy});
  }

  @Override
  public <T> void addMergingStrategy(Class<T> aClass, MergingStrategy<T> strategy) {
    myMergingStrategies.add(new Object[]{aClass, strategy});
  }

  private class MergingHandler<T> implements InvocationHandler {
    private final Class<T> myClass;
    private final List<T> myImplementations;

    MergingHandler(Class<T> aClass, List<T> implementations) {
      myClass = aClass;
      myImplementations = implementations;
    }

    @Override
    @SuppressWarnings("unchecked")
    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
      if (method.getDeclaringClass() == MergedObject.class) return myImplementations;
      if (method.getDeclaringClass() == Object.class) {
        switch (method.getName()) {
          case "equals":
            Object other = args[0];
            return proxy == other || other instanceof MergedObject && Proxy.isProxyClass(other.getClass())
                                     && myImplementations.equals(((MergedObject<?>)other).getImplementations());
          case "hashCode":
            return myImplementations.hashCode();
          default:
            return "Merged" + myImplementations;
        }
      }
      try {
        for (int i = myInvocationStrategies.size() - 1; i >= 0; i--) {
          Object[] entry = myInvocationStrategies.get(i);
          InvocationStrategy<T> strategy = (InvocationStrategy<T>)entry[1];
          if (((Class<?>)entry[0]).isAssignableFrom(myClass) && strategy.accepts(method)) {
            return strategy.invokeMethod(JavaMethod.getMethod(myClass, method), (T)proxy, args, myImplementations);
          }
        }
        return invokeDefault(method, args);
      }
      catch (InvocationTargetException e) {
        throw e.getCause();
      }
    }

    @SuppressWarnings("unchecked")
    private Object invokeDefault(Method method, Object[] args) throws IllegalAccessException, InvocationTargetException {
      Class<?> returnType = method.getReturnType();
      method.setAccessible(true);
      if (returnType == void.class) {
        for (T implementation : myImplementations) method.invoke(implementation, args);
        return null;
      }
      if (List.class.isAssignableFrom(returnType)) {
        List<Object> joined = new ArrayList<>();
        for (T implementation : myImplementations) {
          Object result = method.invoke(implementation, args);
          if (result != null) joined.addAll((List<Object>)result);
        }
        return joined;
      }
      List<Object> results = new ArrayList<>();
      Object first = null;
      for (T implementation : myImplementations) {
        Object result = method.invoke(implementation, args);
        if (implementation == myImplementations.get(0)) first = result;
        if (result != null) results.add(result);
      }
      if (results.isEmpty()) return first;
      if (results.size() > 1 && returnType.isInterface()) {
        for (int i = myMergingStrategies.size() - 1; i >= 0; i--) {
          Object[] entry = myMergingStrategies.get(i);
          if (((Class<?>)entry[0]).isAssignableFrom(returnType)) {
            return ((MergingStrategy<Object>)entry[1]).mergeChildren((Class<Object>)returnType, results);
          }
        }
      }
      return results.get(0);
    }
  }

  @NotNull
  @Override
  public String toString() {
    return "ModelMerger";
  }
}
