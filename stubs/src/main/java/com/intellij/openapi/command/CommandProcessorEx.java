// Stands in for the host platform: written from the plug-in's callers, plain.
package com.intellij.openapi.command;

import com.intellij.openapi.project.Project;

/** Commands opened and closed by hand, around work that does not fit in one runnable. */
public abstract class CommandProcessorEx extends CommandProcessor {
  /** Opens a command; the token to finish it with, or null when one is already open. */
  public abstract Object startCommand(Project project, String name, Object groupId, UndoConfirmationPolicy undoConfirmationPolicy);

  public abstract void finishCommand(Project project, Object command, Throwable throwable);
}
