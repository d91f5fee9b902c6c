// Stands in for the host platform: written from the plug-in's callers, plain.
package com.intellij.psi;

import com.intellij.navigation.NavigationItem;
import com.intellij.openapi.vfs.VirtualFile;
import org.jetbrains.annotations.NotNull;

/** A file or a directory. */
public interface PsiFileSystemItem extends PsiNamedElement, NavigationItem {
  @NotNull
  @Override
  String getName();

  boolean isDirectory();

  VirtualFile getVirtualFile();

  PsiFileSystemItem getParent();
}
