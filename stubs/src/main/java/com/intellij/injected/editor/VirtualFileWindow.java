// Stands in for the host platform: written from the plug-in's callers, plain.
package com.intellij.injected.editor;

import com.intellij.openapi.vfs.VirtualFile;
import org.jetbrains.annotations.NotNull;

/** The file of a language fragment injected into another file. */
public interface VirtualFileWindow {
  @NotNull
  VirtualFile getDelegate();

  @NotNull
  DocumentWindowImpl getDocumentWindow();
}
