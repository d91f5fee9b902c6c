// Stands in for the host platform: written from the plug-in's callers, plain.
package com.intellij.ide;

/** A view that can show the element of a SelectInContext (the selectInTarget extension point). */
public interface SelectInTarget {
  boolean canSelect(SelectInContext context);

  void selectIn(SelectInContext context, boolean requestFocus);

  default String getToolWindowId() {
    return null;
  }

  default String getMinorViewId() {
    return null;
  }

  default float getWeight() {
    return 0;
  }
}
