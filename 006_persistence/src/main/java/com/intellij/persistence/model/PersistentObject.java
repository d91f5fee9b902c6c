package com.intellij.persistence.model;

import com.intellij.persistence.model.helpers.PersistentObjectModelHelper;
import com.intellij.psi.PsiClass;
import com.intellij.util.xml.GenericValue;

import org.jetbrains.annotations.NotNull;

/**
 * A mapped class: an entity, an embeddable or a mapped superclass.
 */
public interface PersistentObject {
  @NotNull
  GenericValue<PsiClass> getClazz();

  @NotNull
  PersistentObjectModelHelper getObjectModelHelper();

  boolean isValid();
}
