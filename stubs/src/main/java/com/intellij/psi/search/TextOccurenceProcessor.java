// Stands in for the host platform: written from the plug-in's callers, plain.
package com.intellij.psi.search;

import com.intellij.psi.PsiElement;
import org.jetbrains.annotations.NotNull;

/** Takes the elements around an occurrence of a word: false stops the search. */
@FunctionalInterface
public interface TextOccurenceProcessor {
  boolean execute(@NotNull PsiElement element, int offsetInElement);
}
