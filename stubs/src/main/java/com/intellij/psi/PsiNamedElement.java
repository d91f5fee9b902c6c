// Stands in for the host platform: written from the plug-in's callers, plain.
package com.intellij.psi;

import com.intellij.util.IncorrectOperationException;
import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** An element with a name that can be changed. */
public interface PsiNamedElement extends PsiElement {
  PsiNamedElement[] EMPTY_ARRAY = new PsiNamedElement[0];

  @Nullable
  String getName();

  PsiElement setName(@NonNls @NotNull String name) throws IncorrectOperationException;
}
