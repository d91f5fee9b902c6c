// Stands in for the host platform: written from the plug-in's callers, plain.
package com.intellij.psi;

import com.intellij.openapi.editor.Document;
import com.intellij.openapi.project.Project;
import com.intellij.psi.impl.PsiDocumentManagerImpl;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Joins files' trees and documents: a document's changes reach the tree when it is committed;
 * changes of a tree reach its document at once.
 */
public abstract class PsiDocumentManager {
  public static PsiDocumentManager getInstance(@NotNull Project project) {
    return PsiDocumentManagerImpl.getInstanceImpl(project);
  }

  @Nullable
  public abstract PsiFile getPsiFile(@NotNull Document document);

  /** The file of a document, only when its tree was already made. */
  @Nullable
  public abstract PsiFile getCachedPsiFile(@NotNull Document document);

  @Nullable
  public abstract Document getDocument(@NotNull PsiFile file);

  public abstract void commitDocument(@NotNull Document document);

  public abstract void commitAllDocuments();

  public abstract boolean isCommitted(@NotNull Document document);

  public abstract boolean hasUncommitedDocuments();

  /** Tree changes reach documents at once here, so this only commits the document. */
  public abstract void doPostponedOperationsAndUnblockDocument(@NotNull Document document);
}
