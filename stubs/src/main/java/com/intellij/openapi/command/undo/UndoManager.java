// Stands in for the host platform: written from the plug-in's callers, plain.
package com.intellij.openapi.command.undo;

import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.fileEditor.FileEditor;
import com.intellij.openapi.project.Project;

/** Keeps the undoable actions of a project (or of the application) and undoes and redoes them. */
public abstract class UndoManager {
  public static UndoManager getInstance(Project project) {
    return project.getService(UndoManager.class);
  }

  public static UndoManager getGlobalInstance() {
    return ApplicationManager.getApplication().getService(UndoManager.class);
  }

  /** Records an action that was just performed, in the current command if one runs. */
  public abstract void undoableActionPerformed(UndoableAction action);

  public abstract boolean isUndoInProgress();

  public abstract boolean isRedoInProgress();

  /** Undoes the latest command that is global or changed a document the editor shows (any, without an editor). */
  public abstract void undo(FileEditor editor);

  public abstract void redo(FileEditor editor);

  public abstract boolean isUndoAvailable(FileEditor editor);

  public abstract boolean isRedoAvailable(FileEditor editor);
}
