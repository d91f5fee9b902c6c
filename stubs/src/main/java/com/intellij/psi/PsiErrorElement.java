// Stands in for the host platform: written from the plug-in's callers, plain.
package com.intellij.psi;

import org.jetbrains.annotations.NotNull;

/** A syntax error that the parser marked, with its message. */
public interface PsiErrorElement extends PsiElement {
  @NotNull
  String getErrorDescription();
}
