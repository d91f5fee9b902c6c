package com.intellij.persistence.facet;

import com.intellij.openapi.module.Module;
import com.intellij.openapi.util.ModificationTracker;
import com.intellij.openapi.util.UserDataHolder;
import com.intellij.persistence.model.PersistenceMappings;
import com.intellij.persistence.model.PersistencePackage;
import com.intellij.util.descriptors.ConfigFile;

import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A module's persistence support: its descriptors, the units they declare, the mappings of each
 * unit, and which data source each unit works on.
 */
public interface PersistenceFacet extends UserDataHolder {
  @NotNull
  Module getModule();

  @NotNull
  List<PersistencePackage> getPersistenceUnits();

  /**
   * All the mappings of the unit merged: mapping files and annotated classes.
   */
  @NotNull
  PersistenceMappings getEntityMappings(@NotNull PersistencePackage unit);

  /**
   * The mappings given by annotated classes, if the facet reads annotations.
   */
  @Nullable
  PersistenceMappings getAnnotationEntityMappings();

  /**
   * The unique id of the data source the unit is mapped to.
   */
  @Nullable
  String getDataSourceId(@NotNull PersistencePackage unit);

  void setDataSourceId(@NotNull PersistencePackage unit, @Nullable String dataSourceId);

  @NotNull
  ConfigFile[] getDescriptors();

  /**
   * What holds the descriptors; a model built from them depends on it.
   */
  @Nullable
  Object getDescriptorsContainer();

  /**
   * Counts changes of the facet's model.
   */
  @NotNull
  ModificationTracker getModificationTracker();

  @NotNull
  Class<? extends PersistencePackage> getPersistenceUnitClass();
}
