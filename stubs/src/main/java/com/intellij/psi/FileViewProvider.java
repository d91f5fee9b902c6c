// Stands in for the host platform: written from the plug-in's callers, plain.
package com.intellij.psi;

import com.intellij.lang.Language;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.vfs.VirtualFile;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** What a file's tree is read from: the virtual file, its document, the language. */
public interface FileViewProvider {
  @NotNull
  PsiManager getManager();

  @NotNull
  VirtualFile getVirtualFile();

  @Nullable
  Document getDocument();

  @NotNull
  CharSequence getContents();

  @NotNull
  Language getBaseLanguage();

  /** Whether the file lives in the project's files (false for files made from text). */
  boolean isPhysical();
}
