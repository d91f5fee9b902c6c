/*
 * Wraps the editor's Escape handler so that it also closes the console's query error panel. When
 * the original handler is present and enabled it runs first, and the error panel is hidden
 * afterwards. The wrapper is enabled whenever an error panel is attached to the editor or the
 * original handler would be enabled.
 */
package com.intellij.persistence.run.actions;

import com.intellij.openapi.actionSystem.DataContext;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.editor.actionSystem.EditorActionHandler;
import com.intellij.persistence.run.ConsoleExecuteRequest;

import javax.swing.JComponent;

public class EscapeHandler extends EditorActionHandler {
  private final EditorActionHandler myOriginalHandler;

  public EscapeHandler(EditorActionHandler originalHandler) {
    myOriginalHandler = originalHandler;
  }

  @Override
  public void execute(Editor editor, DataContext dataContext) {
    if (myOriginalHandler != null && myOriginalHandler.isEnabled(editor, dataContext)) {
      myOriginalHandler.execute(editor, dataContext);
    }
    // Runs even when the original handler is missing or disabled, so Escape always closes the
    // panel.
    ConsoleExecuteRequest.hideErrorPanel(editor);
  }

  @Override
  public boolean isEnabled(Editor editor, DataContext dataContext) {
    JComponent errorPanel = ConsoleExecuteRequest.QL_ERROR_PANEL.get(editor);
    return errorPanel != null || myOriginalHandler != null && myOriginalHandler.isEnabled(editor, dataContext);
  }
}
