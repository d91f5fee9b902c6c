// Stands in for the host platform: written from the plug-in's callers, plain.
package org.jetbrains.uast.java;

import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiParameter;
import com.intellij.psi.PsiType;
import org.jetbrains.annotations.NotNull;

import javax.lang.model.element.VariableElement;

/** A parameter of a method of the class path. */
public class LightJavaParameter extends LightJavaElement implements PsiParameter {
  private final LightJavaMethod myMethod;

  LightJavaParameter(@NotNull JavacInfo info, @NotNull VariableElement symbol, @NotNull LightJavaMethod method) {
    super(info, symbol);
    myMethod = method;
  }

  @NotNull
  @Override
  public PsiType getType() {
    return new JavaPsiType(getSymbol().asType());
  }

  @NotNull
  @Override
  public PsiElement getDeclarationScope() {
    return myMethod;
  }

  @Override
  public PsiElement getParent() {
    return myMethod;
  }
}
