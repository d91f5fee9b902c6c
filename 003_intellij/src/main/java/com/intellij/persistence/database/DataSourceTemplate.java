package com.intellij.persistence.database;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Iconable;

import javax.swing.Icon;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A kind of data source that can be created; templates may group sub-templates.
 */
public interface DataSourceTemplate {
  @NotNull
  String getName();

  @NotNull
  String getFullName();

  Icon getIcon(@Iconable.IconFlags int flags);

  /** @return the nested templates, or null when there are none */
  @Nullable
  DataSourceTemplate[] getSubConfigurations();

  @NotNull
  DataSourceInfo createDataSource(@NotNull Project project, @Nullable DataSourceInfo copyFrom, @Nullable String newName);
}
