// Stands in for the host platform: written from the plug-in's callers, plain.
package com.intellij.openapi.editor.actionSystem;

import com.intellij.openapi.actionSystem.DataContext;
import com.intellij.openapi.editor.Editor;

/** What an editor action (Escape, Enter, ...) does in an editor. */
public abstract class EditorActionHandler {
  public boolean isEnabled(Editor editor, DataContext dataContext) {
    return true;
  }

  public abstract void execute(Editor editor, DataContext dataContext);
}
