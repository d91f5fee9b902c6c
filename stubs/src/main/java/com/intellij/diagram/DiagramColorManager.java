// Stands in for the host platform: written from the plug-in's callers, plain.
package com.intellij.diagram;

import org.jetbrains.annotations.Nullable;

import java.awt.Color;

/** The colours of a diagram's edges and node headers. */
public interface DiagramColorManager {
  Color getEdgeColor(DiagramEdge edge);

  Color getNodeHeaderColor(DiagramBuilder builder, @Nullable DiagramNode node);
}
