// Stands in for the host platform: written from the plug-in's callers, plain.
package com.intellij.psi;

import org.jetbrains.annotations.Nullable;

/** A Java class. */
public interface PsiClass extends PsiMember, PsiNamedElement {
  PsiClass[] EMPTY_ARRAY = new PsiClass[0];

  /** Null for anonymous and local classes. */
  @Nullable
  String getQualifiedName();

  /** The class it extends (null for java.lang.Object and interfaces). */
  @Nullable
  PsiClass getSuperClass();
}
