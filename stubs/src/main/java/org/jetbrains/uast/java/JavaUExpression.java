// Stands in for the host platform: written from the plug-in's callers, plain.
package org.jetbrains.uast.java;

import com.intellij.psi.PsiType;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.uast.UExpression;

/** An expression of Java code. */
public class JavaUExpression extends JavaUElementBase implements UExpression {
  public JavaUExpression(@NotNull JavaTreeElement psi) {
    super(psi);
  }

  @Override
  public PsiType getExpressionType() {
    return ((JavaTreeElement)myPsi).getPsiType();
  }
}
