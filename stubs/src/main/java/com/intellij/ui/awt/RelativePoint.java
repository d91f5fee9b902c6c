// Stands in for the host platform: written from the plug-in's callers, plain.
package com.intellij.ui.awt;

import javax.swing.SwingUtilities;
import java.awt.*;
import java.awt.event.MouseEvent;

/** A point given relative to a component. */
public class RelativePoint {
  private final Component myComponent;
  private final Point myPoint;

  public RelativePoint(Component component, Point point) {
    myComponent = component;
    myPoint = new Point(point);
  }

  public RelativePoint(MouseEvent event) {
    this(event.getComponent(), event.getPoint());
  }

  public Component getComponent() {
    return myComponent;
  }

  public Point getPoint() {
    return new Point(myPoint);
  }

  public Point getPoint(Component target) {
    return SwingUtilities.convertPoint(myComponent, myPoint, target);
  }

  /** The point on the screen; the point itself when the component is not shown. */
  public Point getScreenPoint() {
    Point p = new Point(myPoint);
    if (myComponent != null && myComponent.isShowing()) SwingUtilities.convertPointToScreen(p, myComponent);
    return p;
  }

  public static RelativePoint getCenterOf(javax.swing.JComponent component) {
    return new RelativePoint(component, new Point(component.getWidth() / 2, component.getHeight() / 2));
  }

  public static RelativePoint getSouthWestOf(javax.swing.JComponent component) {
    return new RelativePoint(component, new Point(0, component.getHeight()));
  }
}
