// Stands in for the host platform: written from the plug-in's callers, plain.
package com.intellij.util.containers;

import java.util.Collection;

public class HashSet<E> extends java.util.HashSet<E> {
  public HashSet() {
  }

  public HashSet(int initialCapacity) {
    super(initialCapacity);
  }

  public HashSet(Collection<? extends E> collection) {
    super(collection);
  }
}
