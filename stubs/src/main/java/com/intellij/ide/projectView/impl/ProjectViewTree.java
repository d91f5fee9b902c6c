// Stands in for the host platform: written from the plug-in's callers, plain.
package com.intellij.ide.projectView.impl;

import javax.swing.JTree;

public class ProjectViewTree {
  /** File colours are always on in the stand-in; callers keep their own switches. */
  public static boolean isFileColorsEnabledFor(JTree tree) {
    return true;
  }
}
