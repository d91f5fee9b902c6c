package com.intellij.persistence.database.psi;

import com.intellij.persistence.database.DatabaseElementInfo;

/**
 * A module (package) of a schema; its children are its routines.
 */
public interface DbModuleElement extends DbGroupElement, DatabaseElementInfo {
  String getName();

  String getSchema();

  String getCatalog();

  DbSchemaElement getDbParent();
}
