// Stands in for the host platform: written from the plug-in's callers, plain.
package com.intellij.openapi.graph.builder.renderer;

import javax.swing.JPanel;
import java.awt.Color;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;

/** A panel filled from white at the top to its colour at the bottom. */
public class GradientFilledPanel extends JPanel {
  private Color myGradientColor;

  public GradientFilledPanel(Color gradientColor) {
    myGradientColor = gradientColor;
    setOpaque(true);
  }

  public Color getGradientColor() {
    return myGradientColor;
  }

  public void setGradientColor(Color color) {
    myGradientColor = color;
    repaint();
  }

  @Override
  protected void paintComponent(Graphics g) {
    Graphics2D g2 = (Graphics2D)g.create();
    g2.setPaint(new GradientPaint(0, 0, Color.WHITE, 0, getHeight(), myGradientColor));
    g2.fillRect(0, 0, getWidth(), getHeight());
    g2.dispose();
  }
}
