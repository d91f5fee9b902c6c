// Stands in for the host platform: written from the plug-in's callers, plain.
package org.jetbrains.uast.java;

import com.intellij.psi.PsiClass;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiMethod;
import com.intellij.psi.PsiParameter;
import com.intellij.psi.PsiType;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import javax.lang.model.element.ElementKind;
import javax.lang.model.element.ExecutableElement;
import javax.lang.model.element.VariableElement;
import java.util.List;

/** A method or constructor of the class path. */
public class LightJavaMethod extends LightJavaElement implements PsiMethod {
  private final PsiParameter[] myParameters;

  LightJavaMethod(@NotNull JavacInfo info, @NotNull ExecutableElement symbol) {
    super(info, symbol);
    List<? extends VariableElement> parameters = symbol.getParameters();
    myParameters = new PsiParameter[parameters.size()];
    for (int i = 0; i < myParameters.length; i++) myParameters[i] = new LightJavaParameter(info, parameters.get(i), this);
  }

  @NotNull
  @Override
  public ExecutableElement getSymbol() {
    return (ExecutableElement)super.getSymbol();
  }

  /** The method's name; a constructor's is its class's. */
  @Override
  public String getName() {
    return isConstructor() ? getSymbol().getEnclosingElement().getSimpleName().toString() : super.getName();
  }

  public boolean isConstructor() {
    return getSymbol().getKind() == ElementKind.CONSTRUCTOR;
  }

  @NotNull
  @Override
  public PsiParameter[] getParameters() {
    return myParameters.clone();
  }

  @Nullable
  PsiParameter getParameter(@NotNull VariableElement symbol) {
    for (PsiParameter parameter : myParameters) {
      if (((LightJavaParameter)parameter).getSymbol() == symbol) return parameter;
    }
    return null;
  }

  /**
   * For a constructor this gives a void type, not null: void is neither an ERROR nor a NONE kind.
   * The platform's PsiMethod.getReturnType is null for constructors.
   */
  @Nullable
  public PsiType getReturnType() {
    return JavaTreeElement.toPsiType(getSymbol().getReturnType());
  }

  @Nullable
  @Override
  public PsiClass getContainingClass() {
    PsiElement psi = myInfo.getPsi(getSymbol().getEnclosingElement());
    return psi instanceof PsiClass ? (PsiClass)psi : null;
  }
}
