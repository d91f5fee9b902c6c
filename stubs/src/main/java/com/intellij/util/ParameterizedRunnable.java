// Stands in for the host platform: written from the plug-in's callers, plain.
package com.intellij.util;

public interface ParameterizedRunnable<T> {
  void run(T t);
}
