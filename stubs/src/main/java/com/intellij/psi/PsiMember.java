// Stands in for the host platform: written from the plug-in's callers, plain.
package com.intellij.psi;

import org.jetbrains.annotations.Nullable;

/** A member of a Java class. */
public interface PsiMember extends PsiElement {
  @Nullable
  PsiClass getContainingClass();
}
