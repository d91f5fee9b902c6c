package com.intellij.persistence.database;

import org.jetbrains.annotations.NotNull;

/**
 * A table, view, sequence or synonym of a data source.
 */
public interface DatabaseTableInfo extends DatabaseElementInfo {
  @NotNull
  TableType getTableType();

  DataSourceInfo getDataSource();

  String getRemarks();
}
