// Stands in for the host platform: written from the plug-in's callers, plain.
package com.intellij.openapi.fileEditor;

import com.intellij.openapi.extensions.ExtensionPointName;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;
import org.jdom.Element;
import org.jetbrains.annotations.NotNull;

/** Makes file editors for the files it accepts; registered as fileEditorProvider extensions. */
public interface FileEditorProvider {
  ExtensionPointName<FileEditorProvider> EP_FILE_EDITOR_PROVIDER = ExtensionPointName.create("com.intellij.fileEditorProvider");
  FileEditorProvider[] EMPTY_ARRAY = new FileEditorProvider[0];

  boolean accept(@NotNull Project project, @NotNull VirtualFile file);

  @NotNull
  FileEditor createEditor(@NotNull Project project, @NotNull VirtualFile file);

  default void disposeEditor(@NotNull FileEditor editor) {
    com.intellij.openapi.util.Disposer.dispose(editor);
  }

  @NotNull
  default FileEditorState readState(@NotNull Element sourceElement, @NotNull Project project, @NotNull VirtualFile file) {
    return FileEditorState.INSTANCE;
  }

  default void writeState(@NotNull FileEditorState state, @NotNull Project project, @NotNull Element targetElement) {
  }

  @NotNull
  String getEditorTypeId();

  @NotNull
  FileEditorPolicy getPolicy();
}
