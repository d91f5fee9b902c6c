// Stands in for the host platform: written from the plug-in's callers, plain.
package com.intellij.diagram;

import com.intellij.diagram.presentation.DiagramState;

/** Which categories of content there are, and which category an item of a node is in. */
public interface DiagramNodeContentManager {
  boolean isInCategory(Object element, DiagramCategory category, DiagramState presentation);

  DiagramCategory[] getContentCategories();
}
