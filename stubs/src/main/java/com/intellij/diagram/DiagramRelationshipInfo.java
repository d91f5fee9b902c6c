// Stands in for the host platform: written from the plug-in's callers, plain.
package com.intellij.diagram;

import java.awt.Shape;
import java.awt.geom.Path2D;

/** How an edge's relationship is drawn: the heads at its start and end, and its labels. */
public interface DiagramRelationshipInfo {
  Shape NONE = new Path2D.Double();
  Shape STANDARD = arrow(new double[]{0, 0, -10, -4, -10, 4});
  Shape DELTA = arrow(new double[]{0, 0, -10, -6, -10, 6});
  Shape WHITE_DELTA = arrow(new double[]{0, 0, -12, -6, -12, 6});
  Shape DIAMOND = arrow(new double[]{0, 0, -8, -5, -16, 0, -8, 5});

  Shape getStartArrow();

  Shape getEndArrow();

  /** The label at the start. */
  String getFromLabel();

  /** The label at the end. */
  String getToLabel();

  /** The label in the middle. */
  String getLabel();

  private static Shape arrow(double[] points) {
    Path2D.Double path = new Path2D.Double();
    path.moveTo(points[0], points[1]);
    for (int i = 2; i < points.length; i += 2) path.lineTo(points[i], points[i + 1]);
    path.closePath();
    return path;
  }
}
