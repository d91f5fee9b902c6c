package com.intellij.persistence.database;

/**
 * A schema of a catalog; either name may be null where the database has no such level.
 */
public interface DatabaseSchemaInfo {
  String getName();

  String getCatalog();
}
