package com.intellij.persistence.model;

import com.intellij.openapi.module.Module;
import com.intellij.persistence.model.helpers.PersistenceUnitModelHelper;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiManager;
import com.intellij.util.xml.GenericValue;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A persistence unit: a named set of mappings that one facet configures and that works on one
 * data source.
 */
public interface PersistencePackage {
  @NotNull
  GenericValue<String> getName();

  @NotNull
  PersistenceUnitModelHelper getModelHelper();

  /**
   * The descriptor file that declares the unit.
   */
  @Nullable
  PsiFile getContainingFile();

  @Nullable
  Module getModule();

  PsiManager getPsiManager();

  boolean isValid();
}
