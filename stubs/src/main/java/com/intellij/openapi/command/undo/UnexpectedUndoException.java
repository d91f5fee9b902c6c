// Stands in for the host platform: written from the plug-in's callers, plain.
package com.intellij.openapi.command.undo;

public class UnexpectedUndoException extends Exception {
  public UnexpectedUndoException(String message) {
    super(message);
  }
}
