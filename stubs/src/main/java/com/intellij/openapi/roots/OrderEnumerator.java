// Stands in for the host platform: written from the plug-in's callers, plain.
package com.intellij.openapi.roots;

import com.intellij.openapi.module.Module;
import com.intellij.util.PathsList;

import java.util.ArrayList;
import java.util.List;

/**
 * The class path entries of a module. The stand-in's module has no libraries, dependent modules or
 * compiler output, and a JDK adds no entry to a class path, so there are none.
 */
public class OrderEnumerator {
  private final Module myModule;
  private boolean myWithoutSdk;

  private OrderEnumerator(Module module) {
    myModule = module;
  }

  public static OrderEnumerator orderEntries(Module module) {
    return new OrderEnumerator(module);
  }

  public OrderEnumerator withoutSdk() {
    myWithoutSdk = true;
    return this;
  }

  public OrderEnumerator recursively() {
    return this;
  }

  public OrderEnumerator productionOnly() {
    return this;
  }

  public OrderRootsEnumerator classes() {
    return new OrderRootsEnumerator(this);
  }

  /** The paths of the class roots, in order. */
  List<String> classPaths() {
    return new ArrayList<>();
  }

  public static class OrderRootsEnumerator {
    private final OrderEnumerator myEnumerator;

    OrderRootsEnumerator(OrderEnumerator enumerator) {
      myEnumerator = enumerator;
    }

    public void collectPaths(PathsList list) {
      for (String path : myEnumerator.classPaths()) list.add(path);
    }

    public PathsList getPathsList() {
      PathsList list = new PathsList();
      collectPaths(list);
      return list;
    }
  }
}
