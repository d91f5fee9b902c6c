// Stands in for the host platform: written from the plug-in's callers, plain.
package com.intellij.openapi.ui;

import javax.swing.*;
import javax.swing.plaf.basic.BasicLabelUI;
import java.awt.*;

/** A label look that breaks the text at line feeds. */
public class MultiLineLabelUI extends BasicLabelUI {
  private static String[] lines(JLabel label) {
    String text = label.getText();
    return text == null ? new String[0] : text.split("\n", -1);
  }

  @Override
  public Dimension getPreferredSize(JComponent c) {
    JLabel label = (JLabel)c;
    FontMetrics metrics = label.getFontMetrics(label.getFont());
    int width = 0;
    String[] lines = lines(label);
    for (String line : lines) width = Math.max(width, metrics.stringWidth(line));
    Icon icon = label.getIcon();
    Insets insets = label.getInsets();
    int textHeight = lines.length * metrics.getHeight();
    int w = width + (icon == null ? 0 : icon.getIconWidth() + label.getIconTextGap());
    int h = Math.max(textHeight, icon == null ? 0 : icon.getIconHeight());
    return new Dimension(w + insets.left + insets.right, h + insets.top + insets.bottom);
  }

  /**
   * Unlike BasicLabelUI's paint, this ignores the label's horizontal and vertical alignment and
   * text position, always drawing the icon at the top left with the lines after it, and paints
   * disabled text in one flat colour instead of BasicLabelUI's etched look.
   */
  @Override
  public void paint(Graphics g, JComponent c) {
    JLabel label = (JLabel)c;
    Insets insets = label.getInsets();
    int x = insets.left;
    Icon icon = label.getIcon();
    if (icon != null) {
      icon.paintIcon(c, g, x, insets.top);
      x += icon.getIconWidth() + label.getIconTextGap();
    }
    g.setFont(label.getFont());
    g.setColor(label.isEnabled() ? label.getForeground() : UIManager.getColor("Label.disabledForeground"));
    FontMetrics metrics = g.getFontMetrics();
    int y = insets.top + metrics.getAscent();
    for (String line : lines(label)) {
      g.drawString(line, x, y);
      y += metrics.getHeight();
    }
  }
}
