// Stands in for the host platform: written from the plug-in's callers, plain.
package com.intellij.diagram;

import org.jetbrains.annotations.NotNull;

/** Which nodes an edge the user draws may start and end at. */
public abstract class DiagramEdgeCreationPolicy<T> {
  public abstract boolean acceptSource(@NotNull DiagramNode<T> source);

  public abstract boolean acceptTarget(@NotNull DiagramNode<T> target);

  public boolean acceptTargetWithSource(DiagramNode<T> targetCandidate, DiagramNode<T> source) {
    return acceptTarget(targetCandidate);
  }
}
