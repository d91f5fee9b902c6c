// Stands in for the host platform: written from the plug-in's callers, plain.
package org.jetbrains.uast.java;

import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiMethod;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.uast.UCallExpression;
import org.jetbrains.uast.UElement;
import org.jetbrains.uast.UExpression;
import org.jetbrains.uast.UastCallKind;
import org.jetbrains.uast.UastFacade;

import java.util.ArrayList;
import java.util.List;

/** A method call or object creation of Java code. */
public class JavaUCallExpression extends JavaUExpression implements UCallExpression {
  public JavaUCallExpression(@NotNull JavaCallElement psi) {
    super(psi);
  }

  private JavaCallElement call() {
    return (JavaCallElement)myPsi;
  }

  @NotNull
  @Override
  public UastCallKind getKind() {
    return call().isConstructorCall() ? UastCallKind.CONSTRUCTOR_CALL : UastCallKind.METHOD_CALL;
  }

  @Override
  public String getMethodName() {
    return call().getMethodName();
  }

  @NotNull
  @Override
  public List<UExpression> getValueArguments() {
    // Arguments with no element, or whose element converts to no expression, are left out, so
    // indices can shift; UAST keeps an empty expression in their place.
    List<UExpression> result = new ArrayList<>();
    for (PsiElement argument : call().getArguments()) {
      UElement node = UastFacade.convertElement(argument);
      if (node instanceof UExpression) result.add((UExpression)node);
    }
    return result;
  }

  @Override
  public PsiMethod resolve() {
    return call().resolveMethod();
  }
}
