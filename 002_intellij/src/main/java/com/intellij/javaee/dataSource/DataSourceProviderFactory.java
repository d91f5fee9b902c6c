package com.intellij.javaee.dataSource;

import com.intellij.openapi.extensions.ExtensionPointName;

import org.jetbrains.annotations.Nullable;

/**
 * Extension that gives the provider for the data sources stored under a source name.
 */
public interface DataSourceProviderFactory {
  ExtensionPointName<DataSourceProviderFactory> EP_NAME = ExtensionPointName.create("com.intellij.persistence.database.dataSourceProviderFactory");

  @Nullable
  DataSourceProvider getDataSourceProvider(String name);
}
