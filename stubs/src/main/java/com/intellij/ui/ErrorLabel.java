// Stands in for the host platform: written from the plug-in's callers, plain.
package com.intellij.ui;

import javax.swing.Icon;
import javax.swing.JLabel;
import java.awt.*;

/** A label that can underline its text with a red wave to mark an error. */
public class ErrorLabel extends JLabel {
  private boolean myUnderline;
  private Color myWaveColor = Color.RED;

  public ErrorLabel() {
    this(null, null);
  }

  public ErrorLabel(String text) {
    this(text, null);
  }

  public ErrorLabel(String text, Icon icon) {
    super(text, icon, LEFT);
    setOpaque(false);
  }

  public void setErrorText(String text, Color color) {
    myUnderline = text != null;
    if (color != null) myWaveColor = color;
    setToolTipText(text);
    repaint();
  }

  @Override
  protected void paintComponent(Graphics g) {
    super.paintComponent(g);
    if (myUnderline && getText() != null) {
      FontMetrics metrics = g.getFontMetrics(getFont());
      int x = getIcon() == null ? 0 : getIcon().getIconWidth() + getIconTextGap();
      int w = metrics.stringWidth(getText());
      int y = (getHeight() + metrics.getAscent()) / 2 + 1;
      g.setColor(myWaveColor);
      for (int wx = x; wx < x + w; wx += 4) {
        g.drawLine(wx, y + 1, wx + 2, y);
        g.drawLine(wx + 2, y, wx + 4, y + 1);
      }
    }
  }
}
