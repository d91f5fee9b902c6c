// Stands in for the host platform: written from the plug-in's callers, plain.
package com.intellij.openapi.fileEditor.impl.text;

import com.intellij.openapi.fileEditor.FileDocumentManager;
import com.intellij.openapi.fileEditor.FileEditor;
import com.intellij.openapi.fileEditor.FileEditorPolicy;
import com.intellij.openapi.fileEditor.FileEditorProvider;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;
import org.jetbrains.annotations.NotNull;

/** The host's editor of text files. */
public class TextEditorProvider implements FileEditorProvider {
  private static final TextEditorProvider ourInstance = new TextEditorProvider();

  public static TextEditorProvider getInstance() {
    return ourInstance;
  }

  @Override
  public boolean accept(@NotNull Project project, @NotNull VirtualFile file) {
    return !file.isDirectory() && file.isValid() && (file.getFileType() == null || !file.getFileType().isBinary());
  }

  @NotNull
  @Override
  public FileEditor createEditor(@NotNull Project project, @NotNull VirtualFile file) {
    return new TextEditorImpl(project, file, FileDocumentManager.getInstance().getDocument(file));
  }

  @NotNull
  @Override
  public String getEditorTypeId() {
    return "text-editor";
  }

  @NotNull
  @Override
  public FileEditorPolicy getPolicy() {
    return FileEditorPolicy.NONE;
  }
}
