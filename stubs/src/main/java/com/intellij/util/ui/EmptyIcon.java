// Stands in for the host platform: written from the plug-in's callers, plain.
package com.intellij.util.ui;

import javax.swing.Icon;
import java.awt.*;

/** An icon that paints nothing and only takes room. */
public class EmptyIcon implements Icon {
  public static final Icon ICON_0 = new EmptyIcon(0);
  public static final Icon ICON_16 = new EmptyIcon(16);

  private final int myWidth;
  private final int myHeight;

  public EmptyIcon(int size) {
    this(size, size);
  }

  public EmptyIcon(int width, int height) {
    myWidth = width;
    myHeight = height;
  }

  public static EmptyIcon create(int size) {
    return new EmptyIcon(size);
  }

  @Override
  public void paintIcon(Component c, Graphics g, int x, int y) {
  }

  @Override
  public int getIconWidth() {
    return myWidth;
  }

  @Override
  public int getIconHeight() {
    return myHeight;
  }
}
