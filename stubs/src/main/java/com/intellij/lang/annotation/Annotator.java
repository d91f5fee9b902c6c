// Stands in for the host platform: written from the plug-in's callers, plain.
package com.intellij.lang.annotation;

import com.intellij.psi.PsiElement;
import org.jetbrains.annotations.NotNull;

/** Highlights elements of a language (extension point annotator); called for every element of a file. */
public interface Annotator {
  void annotate(@NotNull PsiElement element, @NotNull AnnotationHolder holder);
}
