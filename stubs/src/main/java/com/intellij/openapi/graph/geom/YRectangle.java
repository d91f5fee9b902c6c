// Stands in for the host platform: written from the plug-in's callers, plain.
package com.intellij.openapi.graph.geom;

/** A rectangle in graph coordinates. */
public final class YRectangle {
  private final double myX;
  private final double myY;
  private final double myWidth;
  private final double myHeight;

  public YRectangle(double x, double y, double width, double height) {
    myX = x;
    myY = y;
    myWidth = width;
    myHeight = height;
  }

  public double getX() {
    return myX;
  }

  public double getY() {
    return myY;
  }

  public double getWidth() {
    return myWidth;
  }

  public double getHeight() {
    return myHeight;
  }

  @Override
  public String toString() {
    return "YRectangle(" + myX + ", " + myY + ", " + myWidth + ", " + myHeight + ")";
  }
}
