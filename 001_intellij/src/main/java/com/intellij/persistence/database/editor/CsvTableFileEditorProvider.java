package com.intellij.persistence.database.editor;

import com.intellij.openapi.editor.Document;
import com.intellij.openapi.fileEditor.FileDocumentManager;
import com.intellij.openapi.fileEditor.FileEditor;
import com.intellij.openapi.fileEditor.FileEditorPolicy;
import com.intellij.openapi.fileEditor.FileEditorProvider;
import com.intellij.openapi.project.DumbAware;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;

import org.jetbrains.annotations.NotNull;

/**
 * Shows a CSV or TSV file, or a text file whose lines are comma- or tab-separated values or INSERT
 * statements, as a grid beside its text. A .csv or .tsv file is always taken, even when empty.
 */
public class CsvTableFileEditorProvider implements FileEditorProvider, DumbAware {
  public boolean accept(@NotNull Project project, @NotNull VirtualFile file) {
    if (file.isDirectory() || !file.isValid() || file.getFileType() != null && file.getFileType().isBinary()) return false;
    String extension = file.getExtension();
    if ("csv".equalsIgnoreCase(extension) || "tsv".equalsIgnoreCase(extension)) return true;
    Document document = FileDocumentManager.getInstance().getDocument(file);
    return document != null && CsvTableFileEditor.detectExtractor(project, file, document) != null;
  }

  @NotNull
  public FileEditor createEditor(@NotNull Project project, @NotNull VirtualFile file) {
    return new CsvTableFileEditor(project, file);
  }

  @NotNull
  public String getEditorTypeId() {
    return "csv-table-editor";
  }

  @NotNull
  public FileEditorPolicy getPolicy() {
    return FileEditorPolicy.PLACE_AFTER_DEFAULT_EDITOR;
  }
}
