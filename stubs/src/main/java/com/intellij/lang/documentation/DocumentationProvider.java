// Stands in for the host platform: written from the plug-in's callers, plain.
package com.intellij.lang.documentation;

import com.intellij.psi.PsiElement;
import org.jetbrains.annotations.Nullable;

/** Gives the documentation (HTML) of elements it knows; registered under com.intellij.documentationProvider. */
public interface DocumentationProvider {
  /** The documentation of the element, or null when this provider doesn't know it. */
  @Nullable
  String generateDoc(PsiElement element, @Nullable PsiElement originalElement);
}
