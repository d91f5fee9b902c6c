package com.intellij.persistence.database.psi;

import com.intellij.persistence.database.DatabaseColumnInfo;

/**
 * A column of a table.
 */
public interface DbColumnElement extends DbElement, DatabaseColumnInfo {
  String getName();

  DbTableElement getDbParent();

  DbTableElement getTable();

  /** The position of the column in its table, from 0. */
  int getIndex();
}
