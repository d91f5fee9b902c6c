// Stands in for the host platform: written from the plug-in's callers, plain.
package com.intellij.diagram;

import org.jetbrains.annotations.Nullable;

import java.awt.Color;

/** Grey edges, pale headers. */
public class DiagramColorManagerBase implements DiagramColorManager {
  @Override
  public Color getEdgeColor(DiagramEdge edge) {
    return Color.GRAY.darker();
  }

  @Override
  public Color getNodeHeaderColor(DiagramBuilder builder, @Nullable DiagramNode node) {
    return new Color(0xE1, 0xEC, 0xF7);
  }
}
