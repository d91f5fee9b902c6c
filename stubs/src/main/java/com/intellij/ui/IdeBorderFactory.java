// Stands in for the host platform: written from the plug-in's callers, plain.
package com.intellij.ui;

import javax.swing.BorderFactory;
import javax.swing.border.Border;
import javax.swing.border.TitledBorder;

public class IdeBorderFactory {
  /**
   * These empty borders are not scaled for HiDPI, unlike IntelliJ's factory.
   */
  public static Border createEmptyBorder(int top, int left, int bottom, int right) {
    return BorderFactory.createEmptyBorder(top, left, bottom, right);
  }

  public static Border createEmptyBorder(int thickness) {
    return BorderFactory.createEmptyBorder(thickness, thickness, thickness, thickness);
  }

  public static TitledBorder createTitledBorder(String title) {
    return BorderFactory.createTitledBorder(title);
  }
}
