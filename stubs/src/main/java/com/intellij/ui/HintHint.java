// Stands in for the host platform: written from the plug-in's callers, plain.
package com.intellij.ui;

import java.awt.Color;
import java.awt.Insets;

/** How a hint or tooltip is to look. */
public class HintHint {
  private boolean myAwtTooltip = true;
  private Color myTextBg;
  private Color myTextFg;
  private Color myBorderColor;
  private Insets myBorderInsets;

  public HintHint setAwtTooltip(boolean awtTooltip) {
    myAwtTooltip = awtTooltip;
    return this;
  }

  public boolean isAwtTooltip() {
    return myAwtTooltip;
  }

  public HintHint setTextBg(Color color) {
    myTextBg = color;
    return this;
  }

  /**
   * An unset colour gives null here, while the platform's HintHint falls back to the tooltip's
   * default colour.
   */
  public Color getTextBackground() {
    return myTextBg;
  }

  public HintHint setTextFg(Color color) {
    myTextFg = color;
    return this;
  }

  public Color getTextForeground() {
    return myTextFg;
  }

  public HintHint setBorderColor(Color color) {
    myBorderColor = color;
    return this;
  }

  public Color getBorderColor() {
    return myBorderColor;
  }

  public HintHint setBorderInsets(Insets insets) {
    myBorderInsets = insets;
    return this;
  }

  public Insets getBorderInsets() {
    return myBorderInsets;
  }
}
