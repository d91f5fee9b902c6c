// Stands in for the host platform: written from the plug-in's callers, plain.
package com.intellij.psi;

import org.jetbrains.annotations.NotNull;

/** A parameter of a Java method: its type, and the method it is declared by. */
public interface PsiParameter extends PsiNamedElement {
  PsiParameter[] EMPTY_ARRAY = new PsiParameter[0];

  @NotNull
  PsiType getType();

  /** The method (or lambda, catch block) the parameter belongs to. */
  @NotNull
  PsiElement getDeclarationScope();
}
