package com.intellij.persistence.database.psi;

import com.intellij.persistence.database.DatabaseTableLongInfo;
import com.intellij.persistence.database.TableType;

import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A table, view, sequence or other table-like object of a schema; its children are its columns and
 * keys.
 */
public interface DbTableElement extends DbElement, DatabaseTableLongInfo {
  String getName();

  DbSchemaElement getDbParent();

  @NotNull
  TableType getTableType();

  @NotNull
  List<? extends DbColumnElement> getColumns();

  @Nullable
  DbTableKey getPrimaryKey();

  @NotNull
  List<? extends DbForeignKey> getForeignKeys();

  @NotNull
  List<? extends DbTableKey> getIndices();

  @Nullable
  DbColumnElement findColumn(String columnName);
}
