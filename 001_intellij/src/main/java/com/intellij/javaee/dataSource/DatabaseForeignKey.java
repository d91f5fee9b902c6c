/*
 * Describes a foreign key on top of DatabaseTableKey's own columns. It adds the referenced table's
 * name, schema, catalog and column names, the update and delete rules, and the deferrability. At
 * first the referenced table may be known only by name; setRefTable, which
 * DatabaseTableData.resolveReferences calls, attaches the table object later. Only after that can
 * getRefColumn map a position to a real column, pairing referencing and referenced columns by
 * position.
 */
package com.intellij.javaee.dataSource;

import com.intellij.persistence.database.DatabaseColumnInfo;
import com.intellij.persistence.database.DatabaseForeignKeyInfo;
import com.intellij.persistence.database.DatabaseTableLongInfo;
import com.intellij.util.ArrayUtil;

import org.jetbrains.annotations.Nullable;

/**
 * A foreign key. The referenced table is known by name; the table object itself is set when it is
 * among the loaded tables.
 */
public class DatabaseForeignKey extends DatabaseTableKey implements DatabaseForeignKeyInfo {
  private DatabaseTableLongInfo myRefTable;
  private String myRefTableName;
  private String myRefSchema;
  private String myRefCatalog;
  private String[] myRefColumnNames = ArrayUtil.EMPTY_STRING_ARRAY;
  private RuleAction myUpdateRule;
  private RuleAction myDeleteRule;
  private Deferrability myDeferrability;

  public DatabaseForeignKey(DatabaseTableLongInfo table) {
    super(table);
  }

  public DatabaseForeignKey(DatabaseTableLongInfo table, @Nullable DatabaseTableLongInfo refTable) {
    super(table);
    setRefTable(refTable);
  }

  @Nullable
  public DatabaseTableLongInfo getRefTable() {
    return myRefTable;
  }

  /**
   * Sets the referenced table and takes its name, schema and catalog.
   */
  public void setRefTable(@Nullable DatabaseTableLongInfo refTable) {
    // Passing null clears only the table object; the name, schema and catalog stored earlier are
    // kept, so the key can still be matched by name.
    myRefTable = refTable;
    if (refTable != null) {
      myRefTableName = refTable.getName();
      myRefSchema = refTable.getSchema();
      myRefCatalog = refTable.getCatalog();
    }
  }

  public String getRefTableName() {
    return myRefTableName;
  }

  public void setRefTableName(String refTableName) {
    myRefTableName = refTableName;
  }

  public String getRefSchema() {
    return myRefSchema;
  }

  public void setRefSchema(String refSchema) {
    myRefSchema = refSchema;
  }

  public String getRefCatalog() {
    return myRefCatalog;
  }

  public void setRefCatalog(String refCatalog) {
    myRefCatalog = refCatalog;
  }

  public String[] getRefColumnNames() {
    return myRefColumnNames;
  }

  public void setRefColumnNames(String[] refColumnNames) {
    // Null becomes the shared empty array, so getRefColumn's length check and callers' loops never
    // meet a null array.
    myRefColumnNames = refColumnNames == null ? ArrayUtil.EMPTY_STRING_ARRAY : refColumnNames;
  }

  /**
   * @return the referenced column at the given position, or null when the referenced table is not
   * known or has no such column
   */
  @Nullable
  public DatabaseColumnInfo getRefColumn(int index) {
    // Example: with referenced names {"ID", "CODE"}, index 1 searches the referenced table's
    // columns for "CODE" by exact, case-sensitive name, while index 2 or -1 returns null without
    // scanning.
    if (myRefTable == null || index < 0 || index >= myRefColumnNames.length) return null;
    for (DatabaseColumnInfo column : myRefTable.getColumns()) {
      if (myRefColumnNames[index].equals(column.getName())) return column;
    }
    return null;
  }

  public RuleAction getUpdateRule() {
    return myUpdateRule;
  }

  public void setUpdateRule(RuleAction updateRule) {
    myUpdateRule = updateRule;
  }

  public RuleAction getDeleteRule() {
    return myDeleteRule;
  }

  public void setDeleteRule(RuleAction deleteRule) {
    myDeleteRule = deleteRule;
  }

  public Deferrability getDeferrability() {
    return myDeferrability;
  }

  public void setDeferrability(Deferrability deferrability) {
    myDeferrability = deferrability;
  }
}
