/*
 * Read-only view of a table column: its table, key membership, generation and writability flags.
 */
package com.intellij.persistence.database;

/**
 * A column of a table.
 */
public interface DatabaseColumnInfo extends DatabaseTypedElementInfo {
  DatabaseTableLongInfo getTable();

  boolean isPrimary();

  boolean isForeign();

  boolean isAutoIncrement();

  boolean isInsertable();

  boolean isUpdatable();

  String getRemarks();
}
