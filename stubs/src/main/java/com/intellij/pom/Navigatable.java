// Stands in for the host platform: written from the plug-in's callers, plain.
package com.intellij.pom;

/** Something the IDE can show the user: open an editor at it, select it in a view. */
public interface Navigatable {
  Navigatable[] EMPTY_NAVIGATABLE_ARRAY = new Navigatable[0];

  void navigate(boolean requestFocus);

  boolean canNavigate();

  boolean canNavigateToSource();
}
