// Stands in for the host platform: written from the plug-in's callers, plain.
package com.intellij.psi;

import com.intellij.openapi.vfs.VirtualFile;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** A directory of files. */
public interface PsiDirectory extends PsiFileSystemItem {
  PsiDirectory[] EMPTY_ARRAY = new PsiDirectory[0];

  @NotNull
  @Override
  VirtualFile getVirtualFile();

  @Nullable
  PsiDirectory getParentDirectory();

  @Nullable
  @Override
  PsiDirectory getParent();

  @NotNull
  PsiDirectory[] getSubdirectories();

  @NotNull
  PsiFile[] getFiles();

  @Nullable
  PsiFile findFile(@NotNull String name);

  @Nullable
  PsiDirectory findSubdirectory(@NotNull String name);
}
