/*
 * Describes a key or index as a table plus a name, a unique flag and an ordered list of column
 * names; DatabaseForeignKey adds the referenced side. Membership is tested by column name through
 * containsColumn, which columns use to decide whether they belong to the primary key or a foreign
 * key.
 */
package com.intellij.javaee.dataSource;

import com.intellij.persistence.database.DatabaseColumnInfo;
import com.intellij.persistence.database.DatabaseTableKeyInfo;
import com.intellij.persistence.database.DatabaseTableLongInfo;
import com.intellij.util.ArrayUtil;

import java.util.regex.Pattern;

import org.jetbrains.annotations.Nullable;

/**
 * A primary key, unique key or index.
 */
public class DatabaseTableKey implements DatabaseTableKeyInfo {
  /**
   * Splits a column list such as "A, B" that some drivers report in one COLUMN_NAME value.
   */
  public static final Pattern COLUMN_SPLITTER_PATTERN = Pattern.compile("\\s*,\\s*");

  private final DatabaseTableLongInfo myTable;
  private String myName;
  private boolean myUnique;
  private String[] myColumnNames = ArrayUtil.EMPTY_STRING_ARRAY;

  public DatabaseTableKey(DatabaseTableLongInfo table) {
    myTable = table;
  }

  /**
   * A key over the given columns, in the table of the first column.
   */
  public DatabaseTableKey(String name, boolean unique, DatabaseColumnInfo... columns) {
    // With no columns the key has no table; otherwise the first column's table is taken for the
    // whole key.
    myTable = columns.length == 0 ? null : columns[0].getTable();
    myName = name;
    myUnique = unique;
    myColumnNames = new String[columns.length];
    for (int i = 0; i < columns.length; i++) {
      myColumnNames[i] = columns[i].getName();
    }
  }

  public static boolean containsColumn(@Nullable String columnName, String[] columnNames) {
    // A null column name is never contained; other names must match an entry exactly, case
    // included.
    return columnName != null && ArrayUtil.indexOf(columnNames, columnName) >= 0;
  }

  public DatabaseTableLongInfo getTable() {
    return myTable;
  }

  public String getName() {
    return myName;
  }

  public void setName(String name) {
    myName = name;
  }

  public boolean isUnique() {
    return myUnique;
  }

  public void setUnique(boolean unique) {
    myUnique = unique;
  }

  public String[] getColumnNames() {
    return myColumnNames;
  }

  public void setColumnNames(String[] columnNames) {
    // Null becomes the empty array, so toString prints e.g. "PK()" and containsColumn always gets
    // an array.
    myColumnNames = columnNames == null ? ArrayUtil.EMPTY_STRING_ARRAY : columnNames;
  }

  public String toString() {
    return myName + "(" + String.join(", ", myColumnNames) + ")";
  }
}
