// Stands in for the host platform: written from the plug-in's callers, plain.
package com.intellij.execution.ui.layout;

import org.jetbrains.annotations.NotNull;

import javax.swing.Icon;

public interface LayoutStateDefaults {
  @NotNull
  LayoutStateDefaults initTabDefaults(int tabId, String defaultTabText, Icon defaultTabIcon);
}
