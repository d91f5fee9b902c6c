// Stands in for the host platform: written from the plug-in's callers, plain.
package com.intellij.ui;

import java.awt.Color;

/** A colour with a light-theme and a dark-theme value; the stand-in paints the light one. */
public class JBColor extends Color {
  public static final JBColor RED = new JBColor(Color.RED, new Color(0xff6464));
  public static final JBColor BLUE = new JBColor(Color.BLUE, new Color(0x589df6));
  public static final JBColor GREEN = new JBColor(Color.GREEN, new Color(0x62b543));
  public static final JBColor GRAY = new JBColor(Color.GRAY, new Color(0x808080));
  public static final JBColor LIGHT_GRAY = new JBColor(Color.LIGHT_GRAY, new Color(0x686868));
  public static final JBColor DARK_GRAY = new JBColor(Color.DARK_GRAY, new Color(0x9c9c9c));
  public static final JBColor WHITE = new JBColor(Color.WHITE, new Color(0x3c3f41));
  public static final JBColor BLACK = new JBColor(Color.BLACK, new Color(0xbbbbbb));
  public static final JBColor YELLOW = new JBColor(Color.YELLOW, new Color(0x8a8a00));
  public static final JBColor ORANGE = new JBColor(Color.ORANGE, new Color(0x9f5700));
  public static final JBColor MAGENTA = new JBColor(Color.MAGENTA, new Color(0x9f009f));
  public static final JBColor CYAN = new JBColor(Color.CYAN, new Color(0x009f9f));
  public static final JBColor PINK = new JBColor(Color.PINK, new Color(0x9f6060));

  private final Color myDarkColor;

  public JBColor(int rgb, int darkRgb) {
    this(new Color(rgb), new Color(darkRgb));
  }

  public JBColor(Color regular, Color dark) {
    // This stub always uses the regular colour's RGB. IntelliJ's JBColor switches to the dark
    // value while a dark theme is active.
    super(regular.getRGB(), regular.getAlpha() != 255);
    myDarkColor = dark;
  }

  public Color getDarkVariant() {
    return myDarkColor;
  }
}
