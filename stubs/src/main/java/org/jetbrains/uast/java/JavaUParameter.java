// Stands in for the host platform: written from the plug-in's callers, plain.
package org.jetbrains.uast.java;

import com.intellij.psi.PsiParameter;
import com.intellij.psi.PsiType;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.uast.UParameter;

/** A parameter of a Java method. */
public class JavaUParameter extends JavaUElementBase implements UParameter {
  public JavaUParameter(@NotNull PsiParameter psi) {
    super(psi);
  }

  @Override
  public String getName() {
    return ((PsiParameter)myPsi).getName();
  }

  @NotNull
  @Override
  public PsiType getType() {
    return ((PsiParameter)myPsi).getType();
  }
}
