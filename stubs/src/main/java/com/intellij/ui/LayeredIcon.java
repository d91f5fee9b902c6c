// Stands in for the host platform: written from the plug-in's callers, plain.
package com.intellij.ui;

import javax.swing.Icon;
import java.awt.Component;
import java.awt.Graphics;

/** Icons painted one over another, each at its own offset. */
public class LayeredIcon implements Icon {
  private final Icon[] myIcons;
  private final int[] myHShifts;
  private final int[] myVShifts;

  public LayeredIcon(int layerCount) {
    myIcons = new Icon[layerCount];
    myHShifts = new int[layerCount];
    myVShifts = new int[layerCount];
  }

  public LayeredIcon(Icon... icons) {
    this(icons.length);
    for (int i = 0; i < icons.length; i++) setIcon(icons[i], i);
  }

  public void setIcon(Icon icon, int layer) {
    setIcon(icon, layer, 0, 0);
  }

  public void setIcon(Icon icon, int layer, int hShift, int vShift) {
    myIcons[layer] = icon;
    myHShifts[layer] = hShift;
    myVShifts[layer] = vShift;
  }

  public Icon getIcon(int layer) {
    return myIcons[layer];
  }

  @Override
  public void paintIcon(Component c, Graphics g, int x, int y) {
    for (int i = 0; i < myIcons.length; i++) {
      if (myIcons[i] != null) myIcons[i].paintIcon(c, g, x + myHShifts[i], y + myVShifts[i]);
    }
  }

  @Override
  public int getIconWidth() {
    // Negative shifts only shrink the size here. IntelliJ's LayeredIcon measures from the leftmost
    // and topmost layer and moves painting so those layers stay inside the icon.
    int width = 0;
    for (int i = 0; i < myIcons.length; i++) if (myIcons[i] != null) width = Math.max(width, myIcons[i].getIconWidth() + myHShifts[i]);
    return width;
  }

  @Override
  public int getIconHeight() {
    int height = 0;
    for (int i = 0; i < myIcons.length; i++) if (myIcons[i] != null) height = Math.max(height, myIcons[i].getIconHeight() + myVShifts[i]);
    return height;
  }
}
