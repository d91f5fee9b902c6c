package com.intellij.persistence.database;

/**
 * A named database object that lives in a catalog and schema.
 */
public interface DatabaseElementInfo {
  String getName();

  String getSchema();

  String getCatalog();
}
