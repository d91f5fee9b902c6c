// Stands in for the host platform: written from the plug-in's callers, plain.
package com.intellij.util;

public interface PairProcessor<S, T> {
  /** @return false to stop the processing */
  boolean process(S s, T t);
}
