// Stands in for the host platform: written from the plug-in's callers, plain.
package com.intellij.psi.meta;

import com.intellij.psi.PsiElement;
import org.jetbrains.annotations.NonNls;

/** What is known of a declared thing: where it is declared and its name. */
public interface PsiMetaData {
  PsiElement getDeclaration();

  @NonNls
  String getName(PsiElement context);

  @NonNls
  String getName();

  void init(PsiElement element);

  /** What the data depends on (for caching). */
  Object[] getDependences();
}
