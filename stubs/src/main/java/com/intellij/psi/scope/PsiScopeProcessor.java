// Stands in for the host platform: written from the plug-in's callers, plain.
package com.intellij.psi.scope;

import com.intellij.psi.PsiElement;
import com.intellij.psi.ResolveState;
import org.jetbrains.annotations.NotNull;

/** Takes the declarations a walk offers; false stops the walk. */
public interface PsiScopeProcessor {
  boolean execute(@NotNull PsiElement element, @NotNull ResolveState state);
}
