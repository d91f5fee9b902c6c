// Stands in for the host platform: written from the plug-in's callers, plain.
package com.intellij.psi;

import org.jetbrains.annotations.NotNull;

/** Registers reference providers (extension point psi.referenceContributor). */
public abstract class PsiReferenceContributor {
  public abstract void registerReferenceProviders(@NotNull PsiReferenceRegistrar registrar);
}
