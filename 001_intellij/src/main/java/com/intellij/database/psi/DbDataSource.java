package com.intellij.database.psi;

/**
 * A data source as the persistence support sees it: the same thing as the data source element of
 * the database tree, which implements it.
 */
public interface DbDataSource {
  String getName();

  String getUniqueId();
}
