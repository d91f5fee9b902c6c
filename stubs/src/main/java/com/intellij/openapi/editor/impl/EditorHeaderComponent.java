// Stands in for the host platform: written from the plug-in's callers, plain.
package com.intellij.openapi.editor.impl;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JPanel;
import java.awt.*;

/** The strip above an editor's text (a toolbar, a search field), painted with a light gradient. */
public class EditorHeaderComponent extends JPanel {
  public EditorHeaderComponent() {
    super(new BorderLayout(0, 0));
    setBorder(BorderFactory.createMatteBorder(0, 0, 1, 0, Color.LIGHT_GRAY));
  }

  @Override
  protected void paintComponent(Graphics g) {
    paintGradient(g, this);
  }

  /** Fills the component with its background fading to a slightly darker shade. */
  public static void paintGradient(Graphics g, JComponent c) {
    Color background = c.getBackground() != null ? c.getBackground() : new Color(0xEE, 0xEE, 0xEE);
    Graphics2D g2 = (Graphics2D)g.create();
    g2.setPaint(new GradientPaint(0, 0, background.brighter(), 0, c.getHeight(), background));
    g2.fillRect(0, 0, c.getWidth(), c.getHeight());
    g2.dispose();
  }
}
