// Stands in for the host platform: written from the plug-in's callers, plain.
package com.intellij.openapi.wm.impl.status;

import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.fileEditor.FileEditorManager;
import com.intellij.openapi.fileEditor.FileEditorManagerListener;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Disposer;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.openapi.wm.StatusBar;
import com.intellij.openapi.wm.StatusBarWidget;
import com.intellij.util.messages.MessageBusConnection;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** A widget about the selected editor: it hears the editor area's events once installed. */
public abstract class EditorBasedWidget implements StatusBarWidget, FileEditorManagerListener {
  private final Project myProject;
  protected StatusBar myStatusBar;
  protected MessageBusConnection myConnection;
  private boolean myDisposed;

  protected EditorBasedWidget(@NotNull Project project) {
    myProject = project;
  }

  @Nullable
  protected final Project getProject() {
    return myProject.isDisposed() ? null : myProject;
  }

  /** The selected text editor of the project's editor area. */
  @Nullable
  protected Editor getEditor() {
    Project project = getProject();
    // This stub takes the project's selected text editor without checking that it belongs to this
    // widget's frame, which the platform checks.
    return project == null ? null : FileEditorManager.getInstance(project).getSelectedTextEditor();
  }

  @Nullable
  protected VirtualFile getSelectedFile() {
    Project project = getProject();
    VirtualFile[] files = project == null ? VirtualFile.EMPTY_ARRAY : FileEditorManager.getInstance(project).getSelectedFiles();
    return files.length == 0 ? null : files[0];
  }

  @Override
  public void install(@NotNull StatusBar statusBar) {
    myStatusBar = statusBar;
    myConnection = myProject.getMessageBus().connect(this);
    myConnection.subscribe(FileEditorManagerListener.FILE_EDITOR_MANAGER, this);
  }

  protected boolean isDisposed() {
    return myDisposed;
  }

  @Override
  public void dispose() {
    myDisposed = true;
    myStatusBar = null;
    if (myConnection != null) {
      Disposer.dispose(myConnection);
      myConnection = null;
    }
  }
}
