// Stands in for the host platform: written from the plug-in's callers, plain.
package com.intellij.openapi.command.undo;

/** A change that can be undone and redone. */
public interface UndoableAction {
  void undo() throws UnexpectedUndoException;

  void redo() throws UnexpectedUndoException;

  /** The documents it changed; null for a global action. */
  DocumentReference[] getAffectedDocuments();

  boolean isGlobal();
}
