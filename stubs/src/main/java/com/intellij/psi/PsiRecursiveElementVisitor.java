// Stands in for the host platform: written from the plug-in's callers, plain.
package com.intellij.psi;

import org.jetbrains.annotations.NotNull;

/** Visits an element and then, unless an override stops it, all its descendants. */
public abstract class PsiRecursiveElementVisitor extends PsiElementVisitor {
  @Override
  public void visitElement(@NotNull PsiElement element) {
    element.acceptChildren(this);
  }

  @Override
  public void visitFile(@NotNull PsiFile file) {
    visitElement(file);
  }
}
