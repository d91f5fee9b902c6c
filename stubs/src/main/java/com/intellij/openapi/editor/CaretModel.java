// Stands in for the host platform: written from the plug-in's callers, plain.
package com.intellij.openapi.editor;

import com.intellij.openapi.editor.event.CaretListener;
import org.jetbrains.annotations.NotNull;

public interface CaretModel {
  int getOffset();

  void moveToOffset(int offset);

  void moveToLogicalPosition(@NotNull LogicalPosition position);

  @NotNull
  LogicalPosition getLogicalPosition();

  @NotNull
  VisualPosition getVisualPosition();

  void addCaretListener(@NotNull CaretListener listener);

  void removeCaretListener(@NotNull CaretListener listener);
}
