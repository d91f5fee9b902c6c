// Stands in for the host platform: written from the plug-in's callers, plain.
package com.intellij.psi.search;

import com.intellij.openapi.vfs.VirtualFile;
import org.jetbrains.annotations.NotNull;

/** A set of files to search. */
public abstract class SearchScope {
  public abstract boolean contains(@NotNull VirtualFile file);
}
