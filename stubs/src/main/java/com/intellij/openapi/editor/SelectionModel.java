// Stands in for the host platform: written from the plug-in's callers, plain.
package com.intellij.openapi.editor;

import com.intellij.openapi.editor.event.SelectionListener;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface SelectionModel {
  int getSelectionStart();

  int getSelectionEnd();

  boolean hasSelection();

  @Nullable
  String getSelectedText();

  void setSelection(int startOffset, int endOffset);

  void removeSelection();

  void selectLineAtCaret();

  void selectWordAtCaret(boolean honorCamelWordsSettings);

  void copySelectionToClipboard();

  void addSelectionListener(@NotNull SelectionListener listener);

  void removeSelectionListener(@NotNull SelectionListener listener);
}
