// Stands in for the host platform: written from the plug-in's callers, plain.
package com.intellij.psi;

import org.jetbrains.annotations.NotNull;

/** A reference that may resolve to several elements. */
public interface PsiPolyVariantReference extends PsiReference {
  @NotNull
  ResolveResult[] multiResolve(boolean incompleteCode);
}
