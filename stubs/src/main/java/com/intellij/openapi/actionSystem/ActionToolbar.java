// Stands in for the host platform: written from the plug-in's callers, plain.
package com.intellij.openapi.actionSystem;

import javax.swing.JComponent;

public interface ActionToolbar {
  int NOWRAP_LAYOUT_POLICY = 0;
  int WRAP_LAYOUT_POLICY = 1;
  int AUTO_LAYOUT_POLICY = 2;

  JComponent getComponent();

  /** The component whose data context the toolbar's actions see. */
  void setTargetComponent(JComponent component);

  void updateActionsImmediately();

  void setLayoutPolicy(int layoutPolicy);

  int getLayoutPolicy();

  void setReservePlaceAutoPopupIcon(boolean reserve);

  void adjustTheSameSize(boolean value);

  ActionGroup getActionGroup();

  boolean isHorizontal();
}
