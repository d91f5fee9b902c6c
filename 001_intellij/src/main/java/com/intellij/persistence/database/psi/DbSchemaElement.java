package com.intellij.persistence.database.psi;

import com.intellij.persistence.database.DatabaseSchemaInfo;

import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 * A schema of a catalog; its children are its modules, tables and routines.
 */
public interface DbSchemaElement extends DbGroupElement, DatabaseSchemaInfo {
  String getName();

  String getCatalog();

  DbCatalogElement getDbParent();

  List<DbTableElement> getTables();

  List<DbModuleElement> getModules();

  @NotNull
  List<DatabaseSchemaInfo> getDelegates();
}
