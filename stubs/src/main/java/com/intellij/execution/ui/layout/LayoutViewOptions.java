// Stands in for the host platform: written from the plug-in's callers, plain.
package com.intellij.execution.ui.layout;

import com.intellij.openapi.actionSystem.ActionGroup;
import com.intellij.openapi.actionSystem.AnAction;
import org.jetbrains.annotations.NotNull;

/** The options of a run layout: its left toolbar, the tabs' popup actions. */
public interface LayoutViewOptions {
  @NotNull
  LayoutViewOptions setLeftToolbar(@NotNull ActionGroup leftToolbar, @NotNull String place);

  @NotNull
  LayoutViewOptions setTabPopupActions(@NotNull ActionGroup group);

  @NotNull
  LayoutViewOptions setMoveToGridActionEnabled(boolean enabled);

  @NotNull
  LayoutViewOptions setMinimizeActionEnabled(boolean enabled);

  /** The layout's own actions (restoring the layout). */
  @NotNull
  AnAction getLayoutActions();
}
