// Stands in for the host platform: written from the plug-in's callers, plain.
package com.intellij.openapi.wm;

import javax.swing.JComponent;

/** A widget that shows its own component. */
public interface CustomStatusBarWidget extends StatusBarWidget {
  JComponent getComponent();
}
