// Stands in for the host platform: written from the plug-in's callers, plain.
package org.jetbrains.uast.java;

import com.intellij.psi.PsiMethod;
import com.intellij.psi.PsiParameter;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.uast.UMethod;
import org.jetbrains.uast.UParameter;

import java.util.ArrayList;
import java.util.List;

/** A method or constructor of Java code (of the file or of the class path). */
public class JavaUMethod extends JavaUElementBase implements UMethod {
  public JavaUMethod(@NotNull PsiMethod psi) {
    super(psi);
  }

  @Override
  public String getName() {
    return getJavaPsi().getName();
  }

  @NotNull
  @Override
  public List<UParameter> getUastParameters() {
    List<UParameter> result = new ArrayList<>();
    for (PsiParameter parameter : getJavaPsi().getParameters()) result.add(new JavaUParameter(parameter));
    return result;
  }

  @NotNull
  @Override
  public PsiMethod getJavaPsi() {
    return (PsiMethod)myPsi;
  }
}
