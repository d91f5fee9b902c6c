// Stands in for the host platform: written from the plug-in's callers, plain.
package com.intellij.ui.border;

import javax.swing.border.Border;
import java.awt.*;

/** A line border with its own thickness on each side. */
public class CustomLineBorder implements Border {
  private final Color myColor;
  private final Insets myInsets;

  public CustomLineBorder(Color color, int top, int left, int bottom, int right) {
    myColor = color;
    myInsets = new Insets(top, left, bottom, right);
  }

  public CustomLineBorder(Color color, Insets insets) {
    this(color, insets.top, insets.left, insets.bottom, insets.right);
  }

  @Override
  public void paintBorder(Component c, Graphics g, int x, int y, int width, int height) {
    g.setColor(myColor != null ? myColor : c.getForeground());
    g.fillRect(x, y, width, myInsets.top);
    g.fillRect(x, y + height - myInsets.bottom, width, myInsets.bottom);
    g.fillRect(x, y, myInsets.left, height);
    g.fillRect(x + width - myInsets.right, y, myInsets.right, height);
  }

  @Override
  public Insets getBorderInsets(Component c) {
    return (Insets)myInsets.clone();
  }

  @Override
  public boolean isBorderOpaque() {
    return true;
  }
}
