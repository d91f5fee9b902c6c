// Stands in for the host platform: written from the plug-in's callers, plain.
package com.intellij.psi;

import com.intellij.psi.tree.IElementType;
import org.jetbrains.annotations.NotNull;

/** A comment leaf (a token of the parser definition's comment tokens). */
public interface PsiComment extends PsiElement {
  @NotNull
  IElementType getTokenType();
}
