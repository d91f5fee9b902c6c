// Stands in for the host platform: written from the plug-in's callers, plain.
package com.intellij.openapi.editor;

import com.intellij.openapi.editor.colors.EditorColorsScheme;
import com.intellij.openapi.editor.event.EditorMouseListener;
import com.intellij.openapi.editor.markup.MarkupModel;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.UserDataHolder;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import javax.swing.JComponent;
import java.awt.Point;

/** A view of a document in a Swing text component: caret, selection, scrolling and highlighters. */
public interface Editor extends UserDataHolder {
  @NotNull
  Document getDocument();

  @Nullable
  Project getProject();

  boolean isViewer();

  boolean isOneLineMode();

  boolean isDisposed();

  /** The whole editor: header, scroll pane and text. */
  @NotNull
  JComponent getComponent();

  /** The text component itself. */
  @NotNull
  JComponent getContentComponent();

  @NotNull
  CaretModel getCaretModel();

  @NotNull
  SelectionModel getSelectionModel();

  @NotNull
  ScrollingModel getScrollingModel();

  @NotNull
  MarkupModel getMarkupModel();

  @NotNull
  FoldingModel getFoldingModel();

  @NotNull
  EditorColorsScheme getColorsScheme();

  @NotNull
  EditorSettings getSettings();

  void setHeaderComponent(@Nullable JComponent header);

  @Nullable
  JComponent getHeaderComponent();

  boolean hasHeaderComponent();

  void addEditorMouseListener(@NotNull EditorMouseListener listener);

  void removeEditorMouseListener(@NotNull EditorMouseListener listener);

  int getLineHeight();

  @NotNull
  LogicalPosition offsetToLogicalPosition(int offset);

  int logicalPositionToOffset(@NotNull LogicalPosition position);

  @NotNull
  VisualPosition offsetToVisualPosition(int offset);

  @NotNull
  Point logicalPositionToXY(@NotNull LogicalPosition position);

  @NotNull
  Point visualPositionToXY(@NotNull VisualPosition position);

  @NotNull
  LogicalPosition xyToLogicalPosition(@NotNull Point p);
}
