// Stands in for the host platform: written from the plug-in's callers, plain.
package org.jetbrains.uast.java;

import com.intellij.lang.ASTNode;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiParameter;
import com.intellij.psi.PsiType;
import org.jetbrains.annotations.NotNull;

/** A parameter declared in a Java file (of a method, a lambda or a catch block). */
public class JavaParameterElement extends JavaVariableElement implements PsiParameter {
  public JavaParameterElement(@NotNull ASTNode node) {
    super(node);
  }

  @NotNull
  @Override
  public PsiType getType() {
    PsiType type = getPsiType();
    return type != null ? type : new JavaPsiType(getVariableTree().getType() == null ? "?" : getVariableTree().getType().toString());
  }

  @NotNull
  @Override
  public PsiElement getDeclarationScope() {
    return getParent();
  }
}
