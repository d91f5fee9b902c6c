package com.intellij.persistence.database;

import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * What a data source tells about itself and the database objects it has loaded.
 */
public interface DataSourceInfo {
  String getName();

  String getUniqueId();

  @Nullable
  DataSourceTemplate getTemplate();

  String getDatabaseProductName();

  String getDatabaseProductVersion();

  @NotNull
  CaseMode getPlainIdentifierCase();

  @NotNull
  CaseMode getQuotedIdentifierCase();

  List<? extends DatabaseSchemaInfo> getSchemas();

  List<? extends DatabaseTableLongInfo> getTables();

  List<? extends DatabaseProcedureInfo> getProcedures();
}
