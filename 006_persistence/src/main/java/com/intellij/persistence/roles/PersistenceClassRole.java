package com.intellij.persistence.roles;

import com.intellij.persistence.facet.PersistenceFacet;
import com.intellij.persistence.model.PersistenceListener;
import com.intellij.persistence.model.PersistencePackage;
import com.intellij.persistence.model.PersistentObject;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * One part a class plays: its kind, in which facet and unit, and the model element playing it.
 */
public interface PersistenceClassRole {
  @NotNull
  PersistenceClassRoleEnum getType();

  @NotNull
  PersistenceFacet getFacet();

  @NotNull
  PersistencePackage getPersistenceUnit();

  /**
   * The entity, embeddable or mapped superclass; null for a listener.
   */
  @Nullable
  PersistentObject getPersistentObject();

  /**
   * The listener; null for the other kinds.
   */
  @Nullable
  PersistenceListener getEntityListener();
}
