// Stands in for the host platform: written from the plug-in's callers, plain.
package com.intellij.openapi.editor;

import com.intellij.openapi.application.ApplicationManager;

public class EditorModificationUtil {
  /** Replaces the selection (if any) with the text, then puts the caret after it. */
  public static void insertStringAtCaret(Editor editor, String s) {
    Document document = editor.getDocument();
    SelectionModel selection = editor.getSelectionModel();
    int start = selection.hasSelection() ? selection.getSelectionStart() : editor.getCaretModel().getOffset();
    int end = selection.hasSelection() ? selection.getSelectionEnd() : start;
    ApplicationManager.getApplication().runWriteAction(() -> document.replaceString(start, end, s));
    selection.removeSelection();
    editor.getCaretModel().moveToOffset(start + s.length());
  }
}
