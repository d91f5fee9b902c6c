// Stands in for the host platform: written from the plug-in's callers, plain.
package com.intellij.ui;

import javax.swing.SwingUtilities;
import java.awt.Component;
import java.awt.Point;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

/** Calls onClick for a left click: a press and release without the mouse moving away. */
public abstract class ClickListener {
  private static final int EPS = 4;

  public abstract boolean onClick(MouseEvent event, int clickCount);

  public void installOn(Component c) {
    c.addMouseListener(new MouseAdapter() {
      private Point myPressPoint;
      private int myClickCount;

      @Override
      public void mousePressed(MouseEvent e) {
        myPressPoint = e.getPoint();
        myClickCount = e.getClickCount();
      }

      @Override
      public void mouseReleased(MouseEvent e) {
        Point press = myPressPoint;
        myPressPoint = null;
        if (press == null || e.isConsumed() || e.isPopupTrigger() || !SwingUtilities.isLeftMouseButton(e)) return;
        if (Math.abs(press.x - e.getX()) > EPS || Math.abs(press.y - e.getY()) > EPS) return;
        if (e.getComponent() != null && !e.getComponent().contains(e.getPoint())) return;
        if (onClick(e, myClickCount)) e.consume();
      }
    });
  }
}
