// Stands in for the host platform: written from the plug-in's callers, plain.
package org.jetbrains.uast.java;

import com.intellij.psi.PsiElement;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.uast.UElement;

/** A UAST element over an element of Java code; equal when they stand for the same element. */
abstract class JavaUElementBase implements UElement {
  final PsiElement myPsi;

  JavaUElementBase(@NotNull PsiElement psi) {
    myPsi = psi;
  }

  /** The element of the source; none for elements of the class path. */
  @Override
  public PsiElement getSourcePsi() {
    return myPsi instanceof LightJavaElement ? null : myPsi;
  }

  @Override
  public boolean equals(Object o) {
    return o != null && o.getClass() == getClass() && myPsi.equals(((JavaUElementBase)o).myPsi);
  }

  @Override
  public int hashCode() {
    return myPsi.hashCode();
  }

  @Override
  public String toString() {
    return getClass().getSimpleName() + "(" + myPsi + ")";
  }
}
