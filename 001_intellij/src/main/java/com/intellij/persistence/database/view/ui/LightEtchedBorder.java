package com.intellij.persistence.database.view.ui;

import com.intellij.ui.JBColor;

import java.awt.Component;
import java.awt.Graphics;
import java.awt.Insets;

import javax.swing.border.Border;

/**
 * A one-pixel light grey line around a component, with a one-pixel gap inside it.
 */
public class LightEtchedBorder implements Border {
  @Override
  public void paintBorder(Component c, Graphics g, int x, int y, int width, int height) {
    g.setColor(JBColor.LIGHT_GRAY);
    g.drawRect(x, y, width - 1, height - 1);
  }

  @Override
  public Insets getBorderInsets(Component c) {
    return new Insets(2, 2, 2, 2);
  }

  @Override
  public boolean isBorderOpaque() {
    return false;
  }
}
