// Stands in for the host platform: written from the plug-in's callers, plain.
package com.intellij.util.ui.update;

/** An object whose equality is that of the objects it lists. */
public interface ComparableObject {
  Object[] NONE = new Object[0];

  Object[] getEqualityObjects();
}
