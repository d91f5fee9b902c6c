// Stands in for the host platform: written from the plug-in's callers, plain.
package com.intellij.openapi.wm.impl.status;

import javax.swing.JComponent;
import javax.swing.UIManager;
import java.awt.*;

/** A line of text in the status bar, drawn inside the insets and centred vertically. */
public class TextPanel extends JComponent {
  private String myText;

  public TextPanel() {
    setOpaque(false);
    setFont(UIManager.getFont("Label.font"));
  }

  public String getText() {
    return myText;
  }

  public void setText(String text) {
    myText = text;
    revalidate();
    repaint();
  }

  /** The text the preferred width is measured on. */
  protected String getTextForPreferredSize() {
    return myText;
  }

  @Override
  protected void paintComponent(Graphics g) {
    if (myText == null || myText.isEmpty()) return;
    Insets insets = getInsets();
    Graphics2D g2 = (Graphics2D)g;
    g2.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
    g2.setFont(getFont());
    g2.setColor(getForeground() != null ? getForeground() : Color.BLACK);
    FontMetrics metrics = g2.getFontMetrics();
    int y = (getHeight() - metrics.getHeight()) / 2 + metrics.getAscent();
    g2.drawString(myText, insets.left, y);
  }

  @Override
  public Dimension getPreferredSize() {
    if (isPreferredSizeSet()) return super.getPreferredSize();
    Insets insets = getInsets();
    FontMetrics metrics = getFontMetrics(getFont());
    String text = getTextForPreferredSize();
    int width = text == null ? 0 : metrics.stringWidth(text);
    return new Dimension(width + insets.left + insets.right, metrics.getHeight() + insets.top + insets.bottom);
  }

  @Override
  public Dimension getMinimumSize() {
    return getPreferredSize();
  }
}
