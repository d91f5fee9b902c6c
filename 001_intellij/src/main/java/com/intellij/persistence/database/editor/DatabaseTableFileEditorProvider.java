package com.intellij.persistence.database.editor;

import com.intellij.openapi.fileEditor.FileEditor;
import com.intellij.openapi.fileEditor.FileEditorPolicy;
import com.intellij.openapi.fileEditor.FileEditorProvider;
import com.intellij.openapi.project.DumbAware;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;

import org.jetbrains.annotations.NotNull;

/**
 * Opens the file of a database table whose data can be loaded as the "Data" grid, in front of the
 * table's definition.
 */
public class DatabaseTableFileEditorProvider implements FileEditorProvider, DumbAware {
  public boolean accept(@NotNull Project project, @NotNull VirtualFile file) {
    return DatabaseEditorHelper.isTableDataAvailable(file);
  }

  @NotNull
  public FileEditor createEditor(@NotNull Project project, @NotNull VirtualFile file) {
    return new DatabaseTableFileEditor(project, file);
  }

  @NotNull
  public String getEditorTypeId() {
    return "database-table-editor";
  }

  @NotNull
  public FileEditorPolicy getPolicy() {
    return FileEditorPolicy.PLACE_BEFORE_DEFAULT_EDITOR;
  }
}
