// Stands in for the host platform: written from the plug-in's callers, plain.
package com.intellij.openapi.editor.ex;

import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.editor.colors.EditorColorsScheme;
import com.intellij.openapi.editor.highlighter.EditorHighlighter;
import com.intellij.openapi.vfs.VirtualFile;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import javax.swing.JComponent;
import javax.swing.JScrollPane;
import javax.swing.border.Border;
import java.awt.Color;

public interface EditorEx extends Editor {
  void setHighlighter(@NotNull EditorHighlighter highlighter);

  @Nullable
  EditorHighlighter getHighlighter();

  void setViewer(boolean isViewer);

  void setOneLineMode(boolean oneLineMode);

  void setRendererMode(boolean isRendererMode);

  void setEmbeddedIntoDialogWrapper(boolean b);

  void setPermanentHeaderComponent(@Nullable JComponent component);

  @Nullable
  JComponent getPermanentHeaderComponent();

  void addFocusListener(@NotNull FocusChangeListener listener);

  void setPlaceholder(@Nullable CharSequence text);

  void setBackgroundColor(@Nullable Color color);

  Color getBackgroundColor();

  void setBorder(@Nullable Border border);

  void setColorsScheme(@NotNull EditorColorsScheme scheme);

  /** A scheme that reads through to the given one (the global one for null) and keeps its own changes. */
  @NotNull
  EditorColorsScheme createBoundColorSchemeDelegate(@Nullable EditorColorsScheme customGlobalScheme);

  @NotNull
  JScrollPane getScrollPane();

  void setHorizontalScrollbarVisible(boolean visible);

  void setVerticalScrollbarVisible(boolean visible);

  void setCaretEnabled(boolean enabled);

  @Nullable
  VirtualFile getVirtualFile();

  void setFile(VirtualFile file);
}
