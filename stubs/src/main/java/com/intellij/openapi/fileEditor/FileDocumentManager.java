// Stands in for the host platform: written from the plug-in's callers, plain.
package com.intellij.openapi.fileEditor;

import com.intellij.openapi.editor.Document;
import com.intellij.openapi.fileEditor.impl.FileDocumentManagerImpl;
import com.intellij.openapi.vfs.VirtualFile;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** Maps files to their documents (loaded on first request) and saves the documents back. */
public abstract class FileDocumentManager {
  public static FileDocumentManager getInstance() {
    return FileDocumentManagerImpl.getInstanceImpl();
  }

  /** The file's document, loaded now if needed; null for a folder or a binary file. */
  @Nullable
  public abstract Document getDocument(@NotNull VirtualFile file);

  @Nullable
  public abstract Document getCachedDocument(@NotNull VirtualFile file);

  @Nullable
  public abstract VirtualFile getFile(@NotNull Document document);

  public abstract void saveDocument(@NotNull Document document);

  public abstract void saveAllDocuments();

  @NotNull
  public abstract Document[] getUnsavedDocuments();

  public abstract boolean isDocumentUnsaved(@NotNull Document document);

  public abstract boolean isFileModified(@NotNull VirtualFile file);

  public abstract void reloadFromDisk(@NotNull Document document);

  @NotNull
  public abstract String getLineSeparator(@Nullable VirtualFile file, @Nullable com.intellij.openapi.project.Project project);
}
