package com.intellij.persistence.model;

import com.intellij.persistence.model.helpers.PersistentRelationshipAttributeModelHelper;
import com.intellij.psi.PsiClass;
import com.intellij.util.xml.GenericValue;

import org.jetbrains.annotations.NotNull;

/**
 * An attribute referring to other entities (one-to-one, one-to-many, many-to-one, many-to-many).
 */
public interface PersistentRelationshipAttribute extends PersistentAttribute {
  @NotNull
  PersistentRelationshipAttributeModelHelper getAttributeModelHelper();

  /**
   * The entity class named by the mapping, if any.
   */
  @NotNull
  GenericValue<PsiClass> getTargetEntityClass();
}
