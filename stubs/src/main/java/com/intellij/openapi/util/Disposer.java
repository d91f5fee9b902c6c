// Stands in for the host platform: written from the plug-in's callers, plain.
package com.intellij.openapi.util;

import com.intellij.openapi.Disposable;

import java.util.*;

/** A tree of disposables: disposing a parent disposes its children first, newest first. */
public class Disposer {
  private static final Map<Disposable, List<Disposable>> ourChildren = new IdentityHashMap<>();
  private static final Map<Disposable, Disposable> ourParents = new IdentityHashMap<>();
  private static final Set<Disposable> ourDisposed = Collections.newSetFromMap(new WeakHashMap<>());

  public static Disposable newDisposable() {
    return new Disposable() {
      @Override
      public void dispose() {
      }
    };
  }

  public static synchronized void register(Disposable parent, Disposable child) {
    // A parent that is already disposed gives IllegalStateException here, while the platform
    // throws its own IncorrectOperationException, so code that catches one exception type will not
    // catch the other.
    if (ourDisposed.contains(parent)) throw new IllegalStateException("parent already disposed: " + parent);
    Disposable old = ourParents.put(child, parent);
    if (old != null && old != parent) ourChildren.get(old).remove(child);
    List<Disposable> list = ourChildren.computeIfAbsent(parent, k -> new ArrayList<>());
    if (!list.contains(child)) list.add(child);
  }

  public static boolean isDisposed(Disposable disposable) {
    synchronized (Disposer.class) {
      return ourDisposed.contains(disposable);
    }
  }

  public static void dispose(Disposable disposable) {
    List<Disposable> children;
    synchronized (Disposer.class) {
      if (!ourDisposed.add(disposable)) return;
      children = ourChildren.remove(disposable);
      Disposable parent = ourParents.remove(disposable);
      if (parent != null && ourChildren.containsKey(parent)) ourChildren.get(parent).remove(disposable);
    }
    if (children != null) {
      for (int i = children.size() - 1; i >= 0; i--) {
        Disposable child = children.get(i);
        synchronized (Disposer.class) { ourParents.remove(child); }
        dispose(child);
      }
    }
    disposable.dispose();
  }
}
