// Stands in for the host platform: written from the plug-in's callers, plain.
package com.intellij.execution.ui.layout.actions;

import com.intellij.execution.ui.RunnerLayoutUi;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.actionSystem.DataKey;
import org.jetbrains.annotations.Nullable;

public class ToggleToolbarLayoutAction {
  /** The run layout an action runs in. */
  public static final DataKey<RunnerLayoutUi> RUNNER_UI = DataKey.create("RunnerLayoutUi");

  @Nullable
  public static RunnerLayoutUi getRunnerUi(AnActionEvent e) {
    return RUNNER_UI.getData(e.getDataContext());
  }
}
