package com.intellij.persistence.database;

/**
 * A catalog of a data source.
 */
public interface DatabaseCatalogInfo {
  String getName();
}
