// Stands in for the host platform: written from the plug-in's callers, plain.
package com.intellij.execution.console;

import com.intellij.execution.ui.ConsoleView;
import org.jetbrains.annotations.NotNull;

public interface LanguageConsoleView extends ConsoleView {
  @NotNull
  LanguageConsoleImpl getConsole();
}
