package com.intellij.persistence.model;

import com.intellij.psi.PsiClass;
import com.intellij.util.xml.GenericValue;

import org.jetbrains.annotations.NotNull;

/**
 * An entity listener class declared in the mappings.
 */
public interface PersistenceListener {
  @NotNull
  GenericValue<PsiClass> getClazz();
}
