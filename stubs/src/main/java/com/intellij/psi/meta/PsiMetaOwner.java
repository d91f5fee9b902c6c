// Stands in for the host platform: written from the plug-in's callers, plain.
package com.intellij.psi.meta;

import org.jetbrains.annotations.Nullable;

/** An element that has meta data. */
public interface PsiMetaOwner {
  @Nullable
  PsiMetaData getMetaData();
}
