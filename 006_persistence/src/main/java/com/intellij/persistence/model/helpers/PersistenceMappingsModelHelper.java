/*
 * Lists the parts of one set of mappings by kind: entities, embeddables, mapped superclasses,
 * entity listeners, and named queries, with native queries kept in their own list. Each getter is
 * declared not-null, so mappings without such parts give an empty list.
 */
package com.intellij.persistence.model.helpers;

import com.intellij.persistence.model.PersistenceListener;
import com.intellij.persistence.model.PersistenceQuery;
import com.intellij.persistence.model.PersistentEmbeddable;
import com.intellij.persistence.model.PersistentEntity;
import com.intellij.persistence.model.PersistentSuperclass;

import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 * The content of a set of mappings.
 */
public interface PersistenceMappingsModelHelper {
  @NotNull
  List<? extends PersistentEntity> getPersistentEntities();

  @NotNull
  List<? extends PersistentEmbeddable> getPersistentEmbeddables();

  @NotNull
  List<? extends PersistentSuperclass> getPersistentSuperclasses();

  @NotNull
  List<? extends PersistenceListener> getPersistentListeners();

  /**
   * Named queries other than native ones, which getNamedNativeQueries gives.
   */
  @NotNull
  List<? extends PersistenceQuery> getNamedQueries();

  @NotNull
  List<? extends PersistenceQuery> getNamedNativeQueries();
}
