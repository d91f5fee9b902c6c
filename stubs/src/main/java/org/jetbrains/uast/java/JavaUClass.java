// Stands in for the host platform: written from the plug-in's callers, plain.
package org.jetbrains.uast.java;

import com.intellij.psi.PsiClass;
import com.intellij.psi.PsiMethod;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.uast.UClass;
import org.jetbrains.uast.UMethod;

import java.util.ArrayList;
import java.util.List;

/** A class of Java code (of the file or of the class path). */
public class JavaUClass extends JavaUElementBase implements UClass {
  public JavaUClass(@NotNull PsiClass psi) {
    super(psi);
  }

  @NotNull
  @Override
  public UMethod[] getMethods() {
    List<PsiMethod> methods = new ArrayList<>();
    if (myPsi instanceof JavaClassElement) methods.addAll(((JavaClassElement)myPsi).getMethods());
    if (myPsi instanceof LightJavaClass) methods.addAll(((LightJavaClass)myPsi).getMethods());
    List<UMethod> result = new ArrayList<>();
    for (PsiMethod method : methods) result.add(new JavaUMethod(method));
    return result.toArray(new UMethod[0]);
  }
}
