// Stands in for the host platform: written from the plug-in's callers, plain.
package com.intellij.util.ui;

import java.awt.Color;

public class PlatformColors {
  public static final Color BLUE = new Color(0x0058dd);
}
