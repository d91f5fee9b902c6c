// Stands in for the host platform: written from the plug-in's callers, plain.
package com.intellij.ui.awt;

import javax.swing.JComponent;
import javax.swing.SwingUtilities;
import java.awt.*;

/** A rectangle given relative to a component. */
public class RelativeRectangle {
  private final Component myComponent;
  private final Rectangle myRectangle;

  public RelativeRectangle(JComponent component) {
    this(component, new Rectangle(component.getSize()));
  }

  public RelativeRectangle(Component component, Rectangle rectangle) {
    myComponent = component;
    myRectangle = new Rectangle(rectangle);
  }

  public Component getComponent() {
    return myComponent;
  }

  public Rectangle getRectangleOn(Component target) {
    Point p = SwingUtilities.convertPoint(myComponent, myRectangle.getLocation(), target);
    return new Rectangle(p, myRectangle.getSize());
  }

  public Rectangle getScreenRectangle() {
    Point p = new Point(myRectangle.getLocation());
    if (myComponent.isShowing()) SwingUtilities.convertPointToScreen(p, myComponent);
    return new Rectangle(p, myRectangle.getSize());
  }
}
