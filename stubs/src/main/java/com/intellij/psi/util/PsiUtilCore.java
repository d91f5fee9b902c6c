// Stands in for the host platform: written from the plug-in's callers, plain.
package com.intellij.psi.util;

import com.intellij.lang.ASTNode;
import com.intellij.psi.PsiElement;
import com.intellij.psi.tree.IElementType;
import org.jetbrains.annotations.Nullable;

/** Small questions about elements. */
public class PsiUtilCore {
  /** The type of the element's tree node, or null for an element without one. */
  @Nullable
  public static IElementType getElementType(@Nullable PsiElement element) {
    ASTNode node = element == null ? null : element.getNode();
    return node == null ? null : node.getElementType();
  }

  @Nullable
  public static IElementType getElementType(@Nullable ASTNode node) {
    return node == null ? null : node.getElementType();
  }
}
