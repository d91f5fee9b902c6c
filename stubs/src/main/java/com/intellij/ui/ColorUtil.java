// Stands in for the host platform: written from the plug-in's callers, plain.
package com.intellij.ui;

import java.awt.Color;

public class ColorUtil {
  /** Parses "rrggbb" or "#rrggbb" (and "aarrggbb"). */
  public static Color fromHex(String str) {
    String hex = str.startsWith("#") ? str.substring(1) : str;
    if (hex.length() == 6) return new Color(Integer.parseInt(hex, 16));
    if (hex.length() == 8) return new Color((int)Long.parseLong(hex, 16), true);
    throw new IllegalArgumentException("not a hex colour: " + str);
  }

  public static String toHex(Color c) {
    return String.format("%02x%02x%02x", c.getRed(), c.getGreen(), c.getBlue());
  }
}
