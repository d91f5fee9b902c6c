// Stands in for the host platform: written from the plug-in's callers, plain.
package com.intellij.diagram;

import org.jetbrains.annotations.Nullable;

/** The relationships a diagram finds between two elements on its own. */
public interface DiagramRelationshipManager<T> {
  @Nullable
  DiagramRelationshipInfo getDependencyInfo(T e1, T e2, DiagramCategory category);

  DiagramCategory[] getContentCategories();
}
