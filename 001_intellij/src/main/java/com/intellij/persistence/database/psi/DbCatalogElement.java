package com.intellij.persistence.database.psi;

import com.intellij.persistence.database.DatabaseCatalogInfo;

import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 * A catalog of a data source; its children are its schemas. The unnamed catalog holds what has no
 * catalog.
 */
public interface DbCatalogElement extends DbElement {
  DbDataSourceElement getDbParent();

  List<DbSchemaElement> getSchemas();

  @NotNull
  List<DatabaseCatalogInfo> getDelegates();
}
