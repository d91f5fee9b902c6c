// Stands in for the host platform: written from the plug-in's callers, plain.
package com.intellij.psi;

/** A Java method. */
public interface PsiMethod extends PsiMember, PsiNamedElement {
  /** The parameters, in order (none unless the method is read from Java code). */
  @org.jetbrains.annotations.NotNull
  default PsiParameter[] getParameters() {
    return PsiParameter.EMPTY_ARRAY;
  }
}
