// Stands in for the host platform: written from the plug-in's callers, plain.
package com.intellij.openapi.command.undo;

/** An action that changes no document, undoable from anywhere. */
public abstract class GlobalUndoableAction implements UndoableAction {
  private final DocumentReference[] myAffected;

  public GlobalUndoableAction() {
    myAffected = null;
  }

  public GlobalUndoableAction(DocumentReference... affected) {
    myAffected = affected;
  }

  @Override
  public DocumentReference[] getAffectedDocuments() {
    return myAffected;
  }

  @Override
  public boolean isGlobal() {
    return true;
  }
}
