// Stands in for the host platform: written from the plug-in's callers, plain.
package com.intellij.openapi.fileEditor;

import com.intellij.codeHighlighting.BackgroundEditorHighlighter;
import com.intellij.openapi.Disposable;
import com.intellij.openapi.util.UserDataHolder;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import javax.swing.JComponent;
import java.beans.PropertyChangeListener;

/** One editor of a file in a tab of the editor area; a file may have several (shown as sub-tabs). */
public interface FileEditor extends UserDataHolder, Disposable {
  String PROP_MODIFIED = "modified";
  String PROP_VALID = "valid";

  @NotNull
  JComponent getComponent();

  @Nullable
  JComponent getPreferredFocusedComponent();

  @NotNull
  String getName();

  @NotNull
  default FileEditorState getState(@NotNull FileEditorStateLevel level) {
    return FileEditorState.INSTANCE;
  }

  default void setState(@NotNull FileEditorState state) {
  }

  boolean isModified();

  boolean isValid();

  void selectNotify();

  void deselectNotify();

  void addPropertyChangeListener(@NotNull PropertyChangeListener listener);

  void removePropertyChangeListener(@NotNull PropertyChangeListener listener);

  @Nullable
  default BackgroundEditorHighlighter getBackgroundHighlighter() {
    return null;
  }

  @Nullable
  default Object getCurrentLocation() {
    return null;
  }
}
