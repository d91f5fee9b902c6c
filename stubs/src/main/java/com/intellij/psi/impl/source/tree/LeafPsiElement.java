// Stands in for the host platform: written from the plug-in's callers, plain.
package com.intellij.psi.impl.source.tree;

import com.intellij.extapi.psi.ASTDelegatePsiElement;
import com.intellij.lang.ASTNode;
import com.intellij.psi.tree.IElementType;
import org.jetbrains.annotations.NotNull;

/** The element of a token. */
public class LeafPsiElement extends ASTDelegatePsiElement {
  private final LeafElement myNode;

  public LeafPsiElement(@NotNull LeafElement node) {
    myNode = node;
  }

  @NotNull
  @Override
  public ASTNode getNode() {
    return myNode;
  }

  @NotNull
  public IElementType getElementType() {
    return myNode.getElementType();
  }
}
