// Stands in for the host platform: written from the plug-in's callers, plain.
package com.intellij.jam.model.common;

import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import org.jetbrains.annotations.Nullable;

/** An element of a framework model, read from XML or from annotations. */
public interface CommonModelElement {
  /** False once the code or file it was read from has changed under it. */
  boolean isValid();

  /** The code element that the model element stands for (a tag, an annotation, a class). */
  @Nullable
  PsiElement getIdentifyingPsiElement();

  @Nullable
  PsiFile getContainingFile();
}
