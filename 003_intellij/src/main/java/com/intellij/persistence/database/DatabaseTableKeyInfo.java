package com.intellij.persistence.database;

/**
 * A primary key, unique key or index of a table, naming its columns in order.
 */
public interface DatabaseTableKeyInfo {
  String getName();

  DatabaseTableLongInfo getTable();

  String[] getColumnNames();

  boolean isUnique();

  default int getColumnCount() {
    return getColumnNames().length;
  }

  /** @return the name of the table the key belongs to */
  default String getTableName() {
    DatabaseTableLongInfo table = getTable();
    return table == null ? null : table.getName();
  }
}
