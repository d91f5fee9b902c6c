// Stands in for the host platform: written from the plug-in's callers, plain.
package com.intellij.openapi.editor.ex.util;

import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.editor.SelectionModel;
import com.intellij.openapi.util.SystemInfo;
import com.intellij.openapi.util.TextRange;
import org.jetbrains.annotations.NotNull;

import java.awt.event.InputEvent;
import java.awt.event.MouseWheelEvent;

public class EditorUtil {
  /** The selection, or the empty range at the caret. */
  @NotNull
  public static TextRange getSelectionInAnyMode(@NotNull Editor editor) {
    SelectionModel selection = editor.getSelectionModel();
    if (selection.hasSelection()) return new TextRange(selection.getSelectionStart(), selection.getSelectionEnd());
    int offset = editor.getCaretModel().getOffset();
    return new TextRange(offset, offset);
  }

  /** Ctrl (Cmd on a Mac) with the wheel changes the font size. */
  public static boolean isChangeFontSize(@NotNull MouseWheelEvent e) {
    if (e.getWheelRotation() == 0) return false;
    int modifier = SystemInfo.isMac ? InputEvent.META_DOWN_MASK : InputEvent.CTRL_DOWN_MASK;
    return (e.getModifiersEx() & (InputEvent.CTRL_DOWN_MASK | InputEvent.META_DOWN_MASK | InputEvent.SHIFT_DOWN_MASK | InputEvent.ALT_DOWN_MASK)) == modifier;
  }
}
