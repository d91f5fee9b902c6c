// Stands in for the host platform: written from the plug-in's callers, plain.
package com.intellij.openapi.graph.view;

/** The stroke of an edge: its width, and whether it is dashed. */
public final class LineType {
  public static final LineType LINE_1 = new LineType(1, false);
  public static final LineType LINE_2 = new LineType(2, false);
  public static final LineType DASHED_1 = new LineType(1, true);

  private final int myWidth;
  private final boolean myDashed;

  private LineType(int width, boolean dashed) {
    myWidth = width;
    myDashed = dashed;
  }

  public int getLineWidth() {
    return myWidth;
  }

  public boolean isDashed() {
    return myDashed;
  }
}
