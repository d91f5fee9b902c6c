// Stands in for the host platform: written from the plug-in's callers, plain.
package com.intellij.openapi.wm.ex;

import com.intellij.openapi.wm.StatusBar;

public interface StatusBarEx extends StatusBar {
  /** Shows every widget's presentation anew. */
  void updateWidgets();
}
