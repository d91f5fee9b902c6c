// Stands in for the host platform: written from the plug-in's callers, plain.
package com.intellij.psi;

import com.intellij.openapi.util.TextRange;
import com.intellij.util.IncorrectOperationException;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** A reference from a range of an element's text to the element it names. */
public interface PsiReference {
  PsiReference[] EMPTY_ARRAY = new PsiReference[0];

  @NotNull
  PsiElement getElement();

  /** The range of the reference, relative to the element's start. */
  @NotNull
  TextRange getRangeInElement();

  @Nullable
  PsiElement resolve();

  @NotNull
  String getCanonicalText();

  PsiElement handleElementRename(@NotNull String newElementName) throws IncorrectOperationException;

  PsiElement bindToElement(@NotNull PsiElement element) throws IncorrectOperationException;

  boolean isReferenceTo(@NotNull PsiElement element);

  /** The completion variants: strings, lookup elements or elements. */
  @NotNull
  Object[] getVariants();

  boolean isSoft();
}
