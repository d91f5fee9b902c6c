// Stands in for the host platform: written from the plug-in's callers, plain.
package com.intellij.psi;

import org.jetbrains.annotations.NotNull;

/** Visits elements; the visit methods do nothing unless overridden. */
public abstract class PsiElementVisitor {
  /** A visitor that does nothing. */
  public static final PsiElementVisitor EMPTY_VISITOR = new PsiElementVisitor() {
  };

  public void visitElement(@NotNull PsiElement element) {
  }

  public void visitFile(@NotNull PsiFile file) {
    visitElement(file);
  }

  public void visitWhiteSpace(@NotNull PsiWhiteSpace space) {
    visitElement(space);
  }

  public void visitComment(@NotNull PsiComment comment) {
    visitElement(comment);
  }

  public void visitErrorElement(@NotNull PsiErrorElement element) {
    visitElement(element);
  }

  public void visitPlainTextFile(@NotNull PsiPlainTextFile file) {
    visitFile(file);
  }
}
