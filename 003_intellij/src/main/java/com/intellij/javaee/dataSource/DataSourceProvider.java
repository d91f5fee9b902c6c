package com.intellij.javaee.dataSource;

import com.intellij.openapi.project.Project;

import org.jetbrains.annotations.Nullable;

/**
 * Creates data sources of one kind, e.g. when one is read from storage by its source name.
 */
public interface DataSourceProvider {
  @Nullable
  DataSource createNewDataInstance(Project project, String name);
}
