// Stands in for the host platform: written from the plug-in's callers, plain.
package com.intellij.util.xml;

import org.jetbrains.annotations.NotNull;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/** A method of a model interface, as the merger calls it on each implementation. */
public final class JavaMethod {
  private final Class<?> myDeclaringClass;
  private final Method myMethod;

  private JavaMethod(@NotNull Class<?> declaringClass, @NotNull Method method) {
    myDeclaringClass = declaringClass;
    myMethod = method;
  }

  @NotNull
  public static JavaMethod getMethod(@NotNull Class<?> declaringClass, @NotNull Method method) {
    // Wraps the given method anew each call; the platform finds it on the declaring class by
    // signature and caches the wrapper.
    return new JavaMethod(declaringClass, method);
  }

  @NotNull
  public Method getMethod() {
    return myMethod;
  }

  @NotNull
  public Class<?> getDeclaringClass() {
    return myDeclaringClass;
  }

  @NotNull
  public String getName() {
    return myMethod.getName();
  }

  public Class<?> getReturnType() {
    return myMethod.getReturnType();
  }

  public Object invoke(Object target, Object... args) throws IllegalAccessException, InvocationTargetException {
    myMethod.setAccessible(true);
    return myMethod.invoke(target, args);
  }

  @Override
  public boolean equals(Object o) {
    return o instanceof JavaMethod && myMethod.equals(((JavaMethod)o).myMethod);
  }

  @Override
  public int hashCode() {
    return myMethod.hashCode();
  }

  @Override
  public String toString() {
    return "JavaMethod: " + myMethod;
  }
}
