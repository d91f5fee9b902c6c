// Stands in for the host platform: written from the plug-in's callers, plain.
package com.intellij.openapi.fileEditor;

import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import javax.swing.JComponent;
import java.util.List;

/** The editor area of a project: a tab per open file, holding the file's editors. */
public abstract class FileEditorManager {
  public static FileEditorManager getInstance(@NotNull Project project) {
    return project.getComponent(FileEditorManager.class);
  }

  @NotNull
  public abstract Project getProject();

  /** Opens the file (or selects its tab); returns its editors. */
  @NotNull
  public abstract FileEditor[] openFile(@NotNull VirtualFile file, boolean focusEditor);

  @NotNull
  public abstract FileEditor[] openFile(@NotNull VirtualFile file, boolean focusEditor, boolean searchForOpen);

  /** Opens the descriptor's file and navigates to it; returns the text editor, if the file has one. */
  @Nullable
  public abstract Editor openTextEditor(@NotNull OpenFileDescriptor descriptor, boolean focusEditor);

  @NotNull
  public abstract List<FileEditor> openEditor(@NotNull OpenFileDescriptor descriptor, boolean focusEditor);

  public abstract void closeFile(@NotNull VirtualFile file);

  public abstract boolean isFileOpen(@NotNull VirtualFile file);

  @NotNull
  public abstract VirtualFile[] getOpenFiles();

  @NotNull
  public abstract VirtualFile[] getSelectedFiles();

  @Nullable
  public abstract Editor getSelectedTextEditor();

  @NotNull
  public abstract FileEditor[] getSelectedEditors();

  @Nullable
  public abstract FileEditor getSelectedEditor(@NotNull VirtualFile file);

  @NotNull
  public abstract FileEditor[] getEditors(@NotNull VirtualFile file);

  @NotNull
  public abstract FileEditor[] getAllEditors(@NotNull VirtualFile file);

  @NotNull
  public abstract FileEditor[] getAllEditors();

  public abstract void addBottomComponent(@NotNull FileEditor editor, @NotNull JComponent component);

  public abstract void removeBottomComponent(@NotNull FileEditor editor, @NotNull JComponent component);

  public abstract void addTopComponent(@NotNull FileEditor editor, @NotNull JComponent component);

  public abstract void removeTopComponent(@NotNull FileEditor editor, @NotNull JComponent component);

  public abstract void addFileEditorManagerListener(@NotNull FileEditorManagerListener listener);

  public abstract void removeFileEditorManagerListener(@NotNull FileEditorManagerListener listener);
}
