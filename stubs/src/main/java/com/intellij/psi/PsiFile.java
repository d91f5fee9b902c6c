// Stands in for the host platform: written from the plug-in's callers, plain.
package com.intellij.psi;

import com.intellij.openapi.fileTypes.FileType;
import com.intellij.openapi.vfs.VirtualFile;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** A file's tree: its root element. */
public interface PsiFile extends PsiFileSystemItem {
  PsiFile[] EMPTY_ARRAY = new PsiFile[0];

  /** The file it was read from; null for a file made from text that has none. */
  @Override
  VirtualFile getVirtualFile();

  @Nullable
  PsiDirectory getContainingDirectory();

  @Nullable
  PsiDirectory getParent();

  long getModificationStamp();

  /** For a copy made for completion, the file it was copied from; else this file. */
  @NotNull
  PsiFile getOriginalFile();

  @NotNull
  FileType getFileType();

  @NotNull
  FileViewProvider getViewProvider();

  /** Drops the tree, so it is read anew from the text next time. */
  void subtreeChanged();
}
