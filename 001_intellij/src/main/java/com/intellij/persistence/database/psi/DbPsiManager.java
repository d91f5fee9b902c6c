package com.intellij.persistence.database.psi;

import com.intellij.openapi.options.Configurable;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.persistence.database.DataSourceTemplate;

import java.util.Collection;
import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 * Keeps one kind of data sources of a project as elements: lists, renames and removes them, offers
 * templates for new ones and creates them from files.
 */
public interface DbPsiManager {
  @NotNull
  List<DbDataSourceElement> getDataSources();

  void removeDataSource(DbDataSourceElement dataSource);

  void setDataSourceName(@NotNull DbDataSourceElement dataSource, String name);

  /** The editor of the data source's settings. */
  @NotNull
  Configurable createDataSourceEditor(DbDataSourceElement template);

  /** The kinds of data sources this manager can create. */
  @NotNull
  DataSourceTemplate[] getDataSourceTemplates();

  boolean canCreateDataSourceByFiles(Collection<VirtualFile> files);

  /** The data sources created for those files that can be opened as one. */
  @NotNull
  Collection<DbDataSourceElement> createDataSourceByFiles(Collection<VirtualFile> files);
}
