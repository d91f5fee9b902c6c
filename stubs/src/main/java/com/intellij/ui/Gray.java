// Stands in for the host platform: written from the plug-in's callers, plain.
package com.intellij.ui;

import java.awt.Color;

/** Shades of grey by brightness. */
public class Gray extends Color {
  public static final Gray _0 = new Gray(0);
  public static final Gray _128 = new Gray(128);
  public static final Gray _239 = new Gray(239);
  public static final Gray _255 = new Gray(255);

  private Gray(int num) {
    super(num, num, num);
  }

  public static Gray get(int gray) {
    return new Gray(gray);
  }
}
