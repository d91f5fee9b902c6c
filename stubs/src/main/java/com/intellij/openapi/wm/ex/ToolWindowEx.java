// Stands in for the host platform: written from the plug-in's callers, plain.
package com.intellij.openapi.wm.ex;

import com.intellij.openapi.actionSystem.ActionGroup;
import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.wm.ToolWindow;

public interface ToolWindowEx extends ToolWindow {
  /** Buttons in the window's title bar. */
  void setTitleActions(AnAction... actions);

  /** Actions added to the window's gear menu. */
  void setAdditionalGearActions(ActionGroup additionalGearActions);
}
