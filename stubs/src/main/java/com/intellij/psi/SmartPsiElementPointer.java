// Stands in for the host platform: written from the plug-in's callers, plain.
package com.intellij.psi;

import org.jetbrains.annotations.Nullable;

/** Points at an element across changes of its file: null once the element is gone. */
public interface SmartPsiElementPointer<E extends PsiElement> {
  @Nullable
  E getElement();
}
