package com.intellij.javaee.dataSource;

import com.intellij.openapi.Disposable;
import com.intellij.openapi.components.ServiceManager;
import com.intellij.openapi.project.Project;

import java.util.List;

import org.jetbrains.annotations.Nullable;

/**
 * The data sources of a project, its own and the global ones.
 */
public abstract class DataSourceManager {
  /**
   * Project service.
   */
  public static DataSourceManager getInstance(Project project) {
    return ServiceManager.getService(project, DataSourceManager.class);
  }

  public abstract List<DataSource> getDataSources();

  public abstract void addDataSource(DataSource dataSource);

  public abstract void removeDataSource(DataSource dataSource);

  public abstract void updateDataSource(DataSource dataSource);

  @Nullable
  public abstract DataSource getDataSourceByName(String name);

  /**
   * The listener is removed when parent is disposed.
   */
  public abstract void addDataSourceListener(DataSourceListener listener, Disposable parent);
}
