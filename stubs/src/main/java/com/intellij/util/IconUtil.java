// Stands in for the host platform: written from the plug-in's callers, plain.
package com.intellij.util;

import com.intellij.openapi.util.IconLoader;

import javax.swing.Icon;

public class IconUtil {
  public static Icon getAddIcon() {
    return IconLoader.getIcon("/general/add.png");
  }

  public static Icon getRemoveIcon() {
    return IconLoader.getIcon("/general/remove.png");
  }

  public static Icon getEditIcon() {
    return IconLoader.getIcon("/actions/edit.png");
  }
}
