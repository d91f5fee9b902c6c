package com.intellij.persistence.database.psi;

import com.intellij.database.psi.DbDataSource;
import com.intellij.persistence.database.DataSourceInfo;
import com.intellij.persistence.database.DatabaseConnectionInfo;

import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The root of one data source's element tree: its catalogs, schemas, modules, tables and routines,
 * looked up by name.
 */
public interface DbDataSourceElement extends DbElement, DataSourceInfo, DbDataSource {
  DbDataSourceElement[] EMPTY_ARRAY = new DbDataSourceElement[0];

  String getName();

  String getUniqueId();

  @NotNull
  List<DbCatalogElement> getCatalogs();

  @NotNull
  List<DbSchemaElement> getSchemas();

  @NotNull
  List<DbModuleElement> getModules();

  @NotNull
  List<DbTableElement> getTables();

  @NotNull
  List<DbProcedureElement> getProcedures();

  /** The connection details, or null when the data source has none. */
  @Nullable
  DatabaseConnectionInfo getConnectionInfo();

  @Nullable
  DbTableElement findTable(String unescapedTableName, @Nullable String schemaName, @Nullable String catalogName);

  /** The element of the type whose encoded qualified name (catalog.schema.name) is given. */
  @Nullable
  DbElement findElement(String encodedName, DbElementType type);

  /** Drops what was built from the data source, so it is read again on next access. */
  void clearCaches();
}
