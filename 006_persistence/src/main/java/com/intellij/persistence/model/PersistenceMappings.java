package com.intellij.persistence.model;

import com.intellij.openapi.module.Module;
import com.intellij.persistence.model.helpers.PersistenceMappingsModelHelper;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiManager;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The mappings of a unit: its entities, embeddables, mapped superclasses, listeners and named
 * queries, from a mapping file or from annotated classes.
 */
public interface PersistenceMappings {
  @NotNull
  PersistenceMappingsModelHelper getModelHelper();

  @Nullable
  PsiFile getContainingFile();

  @Nullable
  Module getModule();

  PsiManager getPsiManager();
}
