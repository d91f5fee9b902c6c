// Stands in for the host platform: written from the plug-in's callers, plain.
package com.intellij.openapi.command;

import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.project.Project;

/**
 * Runs commands: a named unit of work whose undoable actions undo together. Commands may nest; the
 * outermost one is the unit.
 */
public abstract class CommandProcessor {
  public static CommandProcessor getInstance() {
    return ApplicationManager.getApplication().getService(CommandProcessor.class);
  }

  public abstract void executeCommand(Project project, Runnable runnable, String name, Object groupId);

  public abstract void executeCommand(Project project, Runnable runnable, String name, Object groupId, UndoConfirmationPolicy confirmationPolicy);

  /** Runs the runnable so that what it does is not recorded for undo. */
  public abstract void runUndoTransparentAction(Runnable action);

  public abstract boolean isUndoTransparentActionInProgress();

  /** Makes the current command undoable from every editor, not only from those whose documents it changed. */
  public abstract void markCurrentCommandAsGlobal(Project project);

  public abstract Object getCurrentCommand();

  public abstract String getCurrentCommandName();

  public abstract Project getCurrentCommandProject();

  public abstract void setCurrentCommandName(String name);
}
