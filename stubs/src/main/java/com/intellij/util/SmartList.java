// Stands in for the host platform: written from the plug-in's callers, plain.
package com.intellij.util;

import java.util.ArrayList;
import java.util.Collection;

/** A list meant for few elements; here simply an ArrayList. */
public class SmartList<E> extends ArrayList<E> {
  public SmartList() {
    super(1);
  }

  public SmartList(E element) {
    super(1);
    add(element);
  }

  public SmartList(Collection<? extends E> elements) {
    super(elements);
  }

  @SafeVarargs
  public SmartList(E... elements) {
    super(elements.length);
    for (E e : elements) add(e);
  }
}
