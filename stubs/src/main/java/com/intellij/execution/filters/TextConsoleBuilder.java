// Stands in for the host platform: written from the plug-in's callers, plain.
package com.intellij.execution.filters;

import com.intellij.execution.ui.ConsoleView;
import org.jetbrains.annotations.NotNull;

public abstract class TextConsoleBuilder {
  @NotNull
  public abstract ConsoleView getConsole();

  public abstract void setViewer(boolean isViewer);
}
