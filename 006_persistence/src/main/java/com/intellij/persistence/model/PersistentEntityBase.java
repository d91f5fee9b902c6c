package com.intellij.persistence.model;

import com.intellij.persistence.model.helpers.PersistentEntityBaseModelHelper;

import org.jetbrains.annotations.NotNull;

/**
 * What entities and mapped superclasses share: their helper also gives the named queries declared
 * on them.
 */
public interface PersistentEntityBase extends PersistentObject {
  @Override
  @NotNull
  PersistentEntityBaseModelHelper getObjectModelHelper();
}
