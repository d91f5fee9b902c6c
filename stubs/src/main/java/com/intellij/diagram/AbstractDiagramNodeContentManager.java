// Stands in for the host platform: written from the plug-in's callers, plain.
package com.intellij.diagram;

import com.intellij.diagram.presentation.DiagramState;

/** A content manager whose items are in no category unless overridden. */
public abstract class AbstractDiagramNodeContentManager implements DiagramNodeContentManager {
  @Override
  public boolean isInCategory(Object element, DiagramCategory category, DiagramState presentation) {
    return false;
  }

  @Override
  public DiagramCategory[] getContentCategories() {
    return new DiagramCategory[0];
  }
}
