package com.intellij.persistence.util;

import com.intellij.persistence.facet.PersistenceFacet;
import com.intellij.persistence.model.PersistenceMappings;
import com.intellij.persistence.model.PersistencePackage;

import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 * Answers questions over the project's persistence model: which facets declare a unit, which units
 * use a set of mappings.
 */
public interface PersistenceModelBrowser {
  @NotNull
  List<PersistenceFacet> getPersistenceFacets(@NotNull PersistencePackage unit);

  @NotNull
  List<PersistencePackage> getPersistenceUnits(PersistenceMappings mappings);
}
