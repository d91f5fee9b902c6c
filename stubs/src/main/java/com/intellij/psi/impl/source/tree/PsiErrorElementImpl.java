// Stands in for the host platform: written from the plug-in's callers, plain.
package com.intellij.psi.impl.source.tree;

import com.intellij.extapi.psi.ASTDelegatePsiElement;
import com.intellij.lang.ASTNode;
import com.intellij.psi.PsiElementVisitor;
import com.intellij.psi.PsiErrorElement;
import org.jetbrains.annotations.NotNull;

/** The element of a node the parser marked as an error. */
public class PsiErrorElementImpl extends ASTDelegatePsiElement implements PsiErrorElement {
  private final CompositeElement myNode;
  private final String myErrorDescription;

  public PsiErrorElementImpl(@NotNull CompositeElement node, @NotNull String errorDescription) {
    myNode = node;
    myErrorDescription = errorDescription;
  }

  @NotNull
  @Override
  public ASTNode getNode() {
    return myNode;
  }

  @NotNull
  @Override
  public String getErrorDescription() {
    return myErrorDescription;
  }

  @Override
  public void accept(@NotNull PsiElementVisitor visitor) {
    visitor.visitErrorElement(this);
  }

  @Override
  public String toString() {
    return "PsiErrorElement:" + myErrorDescription;
  }
}
