package com.intellij.persistence.model.helpers;

import com.intellij.persistence.model.PersistenceQuery;

import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 * The content of an entity or mapped superclass, with the named queries declared on it.
 */
public interface PersistentEntityBaseModelHelper extends PersistentObjectModelHelper {
  @NotNull
  List<? extends PersistenceQuery> getNamedQueries();

  @NotNull
  List<? extends PersistenceQuery> getNamedNativeQueries();
}
