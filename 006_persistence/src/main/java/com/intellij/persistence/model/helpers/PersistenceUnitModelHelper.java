package com.intellij.persistence.model.helpers;

import com.intellij.util.xml.GenericValue;

import java.util.Collection;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * What a persistence unit tells of its configuration.
 */
public interface PersistenceUnitModelHelper {
  /**
   * The mapping files the unit includes, of the given kind.
   */
  @NotNull
  <T> Collection<GenericValue<T>> getMappingFiles(@NotNull Class<T> mappingsClass);

  /**
   * The data source the unit names in its own configuration, if any.
   */
  @Nullable
  GenericValue<String> getDataSourceName();

  /**
   * Whatever a model built from the unit depends on, beside the unit's file.
   */
  @NotNull
  Object[] getCacheDependencies();
}
