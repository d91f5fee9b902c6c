package com.intellij.persistence.database.psi;

import com.intellij.persistence.database.DatabaseTableKeyInfo;

import org.jetbrains.annotations.Nullable;

/**
 * A key of a table: its primary key or an index.
 */
public interface DbTableKey extends DbElement, DatabaseTableKeyInfo {
  String getName();

  DbTableElement getDbParent();

  DbTableElement getTable();

  String[] getColumnNames();

  /** The column of the table that is the key's column at the index (from 0), or null when the table has none of that name. */
  @Nullable
  DbColumnElement getColumn(int index);
}
