// Stands in for the host platform: written from the plug-in's callers, plain.
package com.intellij.diagram;

import org.jetbrains.annotations.NotNull;

/** An edge of a diagram: its ends and the kind of relationship it shows. */
public interface DiagramEdge<T> {
  @NotNull
  DiagramNode<T> getSource();

  @NotNull
  DiagramNode<T> getTarget();

  @NotNull
  DiagramRelationshipInfo getRelationship();

  String getName();
}
