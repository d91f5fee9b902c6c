package com.intellij.javaee.dataSource;

import com.intellij.persistence.database.DatabaseColumnInfo;
import com.intellij.persistence.database.DatabaseForeignKeyInfo;
import com.intellij.persistence.database.DatabaseTableKeyInfo;

/**
 * A column of a loaded table. Whether it is part of the primary key or of a foreign key, and
 * whether the database fills it, is read from its table.
 */
public class DatabaseTableFieldData extends DatabaseFieldBase implements DatabaseColumnInfo {
  private final DatabaseTableData myTable;
  private String myRemarks;

  public DatabaseTableFieldData(String name, String sqlType, int jdbcType, int length, int precision, boolean nullable, DatabaseTableData table) {
    super(name, sqlType, jdbcType, length, precision, nullable);
    myTable = table;
  }

  public DatabaseTableData getTable() {
    return myTable;
  }

  public boolean isPrimary() {
    if (myTable == null) return false;
    DatabaseTableKeyInfo key = myTable.getPrimaryKey();
    return key != null && DatabaseTableKey.containsColumn(getName(), key.getColumnNames());
  }

  public boolean isForeign() {
    if (myTable == null) return false;
    for (DatabaseForeignKeyInfo key : myTable.getForeignKeys()) {
      if (DatabaseTableKey.containsColumn(getName(), key.getColumnNames())) return true;
    }
    return false;
  }

  public boolean isAutoIncrement() {
    return myTable != null && myTable.getState().autoIncrement.contains(getName());
  }

  /**
   * Version columns are kept by the database itself, so they are neither inserted nor updated.
   */
  public boolean isInsertable() {
    return myTable == null || !myTable.getState().versionColumns.contains(getName());
  }

  public boolean isUpdatable() {
    return isInsertable();
  }

  public String getRemarks() {
    return myRemarks;
  }

  public void setRemarks(String remarks) {
    myRemarks = remarks;
  }
}
