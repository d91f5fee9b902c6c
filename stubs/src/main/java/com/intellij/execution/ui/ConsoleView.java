// Stands in for the host platform: written from the plug-in's callers, plain.
package com.intellij.execution.ui;

import com.intellij.execution.process.ProcessHandler;
import com.intellij.openapi.actionSystem.AnAction;
import org.jetbrains.annotations.NotNull;

/** Text output of a run: printed text of several kinds (colours), or a process's output. */
public interface ConsoleView extends ExecutionConsole {
  void print(@NotNull String text, @NotNull ConsoleViewContentType contentType);

  void clear();

  void scrollTo(int offset);

  void attachToProcess(ProcessHandler processHandler);

  int getContentSize();

  @NotNull
  AnAction[] createConsoleActions();
}
