// Stands in for the host platform: written from the plug-in's callers, plain.
package org.jetbrains.uast;

import com.intellij.psi.PsiClass;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiMethod;
import com.intellij.psi.PsiParameter;
import com.sun.source.tree.ExpressionTree;
import org.jetbrains.annotations.Nullable;
import org.jetbrains.uast.java.JavaCallElement;
import org.jetbrains.uast.java.JavaTreeElement;
import org.jetbrains.uast.java.JavaUCallExpression;
import org.jetbrains.uast.java.JavaUClass;
import org.jetbrains.uast.java.JavaUExpression;
import org.jetbrains.uast.java.JavaUMethod;
import org.jetbrains.uast.java.JavaUParameter;

/** Converts elements of Java code to their UAST elements (other languages have none in this host). */
public class UastFacade {
  private UastFacade() {
  }

  @Nullable
  public static UElement convertElement(@Nullable PsiElement element) {
    if (element instanceof JavaCallElement) return new JavaUCallExpression((JavaCallElement)element);
    if (element instanceof PsiMethod) return new JavaUMethod((PsiMethod)element);
    if (element instanceof PsiClass) return new JavaUClass((PsiClass)element);
    if (element instanceof PsiParameter) return new JavaUParameter((PsiParameter)element);
    if (element instanceof JavaTreeElement && ((JavaTreeElement)element).getTree() instanceof ExpressionTree) {
      return new JavaUExpression((JavaTreeElement)element);
    }
    return null;
  }
}
