// Stands in for the host platform: written from the plug-in's callers, plain.
package com.intellij.openapi.graph.view;

import java.awt.Color;
import java.util.ArrayList;
import java.util.List;

/** How an edge is drawn: its line, the heads at its ends and its labels. */
public class EdgeRealizer {
  private Color myLineColor = Color.BLACK;
  private LineType myLineType = LineType.LINE_1;
  private Arrow mySourceArrow = Arrow.NONE;
  private Arrow myTargetArrow = Arrow.NONE;
  private final List<EdgeLabel> myLabels = new ArrayList<>();

  public Color getLineColor() {
    return myLineColor;
  }

  public void setLineColor(Color color) {
    myLineColor = color;
  }

  public LineType getLineType() {
    return myLineType;
  }

  public void setLineType(LineType lineType) {
    myLineType = lineType;
  }

  public Arrow getSourceArrow() {
    return mySourceArrow;
  }

  public void setSourceArrow(Arrow arrow) {
    mySourceArrow = arrow;
  }

  public Arrow getTargetArrow() {
    return myTargetArrow;
  }

  public void setTargetArrow(Arrow arrow) {
    myTargetArrow = arrow;
  }

  public void addLabel(EdgeLabel label) {
    myLabels.add(label);
  }

  public List<EdgeLabel> getLabels() {
    return myLabels;
  }
}
