// Stands in for the host platform: written from the plug-in's callers, plain.
package com.intellij.openapi.fileEditor.ex;

import com.intellij.openapi.fileEditor.FileEditorPolicy;
import com.intellij.openapi.fileEditor.FileEditorProvider;
import com.intellij.openapi.fileEditor.impl.text.TextEditorProvider;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;
import org.jetbrains.annotations.NotNull;

import java.util.ArrayList;
import java.util.List;

/**
 * Chooses the editors of a file: the registered providers that accept it, and the host's text
 * editor for a text file unless one of them hides it; in policy order. A file that none takes gets
 * the host's view of a binary file.
 */
public class FileEditorProviderManager {
  private static final FileEditorProviderManager ourInstance = new FileEditorProviderManager();

  public static FileEditorProviderManager getInstance() {
    return ourInstance;
  }

  @NotNull
  public FileEditorProvider[] getProviders(@NotNull Project project, @NotNull VirtualFile file) {
    List<FileEditorProvider> before = new ArrayList<>();
    List<FileEditorProvider> after = new ArrayList<>();
    boolean hideDefault = false;
    for (FileEditorProvider provider : FileEditorProvider.EP_FILE_EDITOR_PROVIDER.getExtensions()) {
      if (!provider.accept(project, file)) continue;
      FileEditorPolicy policy = provider.getPolicy();
      if (policy == FileEditorPolicy.HIDE_DEFAULT_EDITOR) hideDefault = true;
      if (policy == FileEditorPolicy.PLACE_BEFORE_DEFAULT_EDITOR) before.add(provider);
      else after.add(provider);
    }
    List<FileEditorProvider> result = new ArrayList<>(before);
    TextEditorProvider text = TextEditorProvider.getInstance();
    if (!hideDefault && text.accept(project, file)) result.add(text);
    result.addAll(after);
    // a file that no editor takes still opens, in the host's view of a binary file
    if (result.isEmpty() && host.BinaryFileEditorProvider.INSTANCE.accept(project, file)) result.add(host.BinaryFileEditorProvider.INSTANCE);
    return result.toArray(FileEditorProvider.EMPTY_ARRAY);
  }

  public FileEditorProvider getProvider(@NotNull String editorTypeId) {
    if (TextEditorProvider.getInstance().getEditorTypeId().equals(editorTypeId)) return TextEditorProvider.getInstance();
    for (FileEditorProvider provider : FileEditorProvider.EP_FILE_EDITOR_PROVIDER.getExtensions()) {
      if (provider.getEditorTypeId().equals(editorTypeId)) return provider;
    }
    return null;
  }
}
