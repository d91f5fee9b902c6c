/*
 * Describes a table-like object from the metadata: fixed name, schema, catalog and data source, a
 * settable type string and remarks. It also holds a State with the columns, keys, indices,
 * exported keys, version columns and auto-increment column names. A loader builds a new State and
 * installs it with updateState, and the getters return the live lists of whichever State is
 * current at call time. Once all tables are loaded, resolveReferences links each foreign key to
 * its referenced table object.
 */
package com.intellij.javaee.dataSource;

import com.intellij.openapi.util.Comparing;
import com.intellij.persistence.database.DataSourceInfo;
import com.intellij.persistence.database.DatabaseTableLongInfo;
import com.intellij.persistence.database.TableType;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A table, view, sequence or synonym as the metadata describes it. Its columns and keys are one
 * State, which the loader replaces as a whole.
 */
public class DatabaseTableData implements DatabaseTableLongInfo {
  private final String myName;
  private final String mySchema;
  private final String myCatalog;
  private final DataSourceInfo myDataSource;
  private String myType;
  private String myRemarks;
  /**
   * Volatile, so a State installed by updateState is visible to other threads.
   */
  private volatile State myState = new State();

  /**
   * @param type the TABLE_TYPE of the metadata, such as "TABLE" or "VIEW"
   */
  public DatabaseTableData(String name, String schema, String catalog, String type, @Nullable DataSourceInfo dataSource) {
    myName = name;
    mySchema = schema;
    myCatalog = catalog;
    myType = type;
    myDataSource = dataSource;
  }

  public String getName() {
    return myName;
  }

  public String getSchema() {
    return mySchema;
  }

  public String getCatalog() {
    return myCatalog;
  }

  public DataSourceInfo getDataSource() {
    return myDataSource;
  }

  public String getType() {
    return myType;
  }

  public void setType(String type) {
    myType = type;
  }

  @NotNull
  public TableType getTableType() {
    // The enum is looked up from the raw type string on every call, so a later setType changes the
    // result.
    return TableType.findByName(myType);
  }

  public String getRemarks() {
    return myRemarks;
  }

  public void setRemarks(String remarks) {
    myRemarks = remarks;
  }

  @NotNull
  public List<DatabaseTableFieldData> getColumns() {
    return myState.columns;
  }

  @Nullable
  public DatabaseTableKey getPrimaryKey() {
    return myState.primaryKey;
  }

  public void setPrimaryKey(@Nullable DatabaseTableKey primaryKey) {
    // Writes into the current State only, so a later updateState drops this key unless the new
    // State carries it too.
    myState.primaryKey = primaryKey;
  }

  @NotNull
  public List<DatabaseForeignKey> getForeignKeys() {
    return myState.foreignKeys;
  }

  @NotNull
  public List<DatabaseTableKey> getExportedKeys() {
    return myState.exportedKeys;
  }

  @NotNull
  public List<DatabaseTableKey> getIndices() {
    return myState.indices;
  }

  @NotNull
  State getState() {
    return myState;
  }

  public void updateState(@NotNull State state) {
    myState = state;
  }

  /**
   * Points each foreign key at the referenced table when that table is among the given ones.
   */
  public void resolveReferences(@NotNull Collection<DatabaseTableData> tables) {
    for (DatabaseForeignKey key : myState.foreignKeys) {
      // A key that names no referenced catalog or schema is taken to point into this table's own
      // catalog or schema.
      String refCatalog = key.getRefCatalog() == null ? myCatalog : key.getRefCatalog();
      String refSchema = key.getRefSchema() == null ? mySchema : key.getRefSchema();
      DatabaseTableData refTable = null;
      // Linear scan per key, where the first table matching name, schema and catalog exactly wins.
      // Example: a key to "DEPT" with no schema, on a table in schema "HR", links only to HR.DEPT.
      for (DatabaseTableData table : tables) {
        if (Comparing.equal(table.getName(), key.getRefTableName()) &&
            Comparing.equal(table.getSchema(), refSchema) &&
            Comparing.equal(table.getCatalog(), refCatalog)) {
          refTable = table;
          break;
        }
      }
      // When no table matches, any table already set on the key stays as it was.
      if (refTable != null) {
        key.setRefTable(refTable);
      }
    }
  }

  public String toString() {
    return myCatalog + "." + mySchema + "." + myName;
  }

  /**
   * Columns and keys of a table. versionColumns and autoIncrement hold column names.
   */
  public static class State {
    public final List<DatabaseTableFieldData> columns = new ArrayList<DatabaseTableFieldData>();
    public DatabaseTableKey primaryKey;
    public final List<DatabaseForeignKey> foreignKeys = new ArrayList<DatabaseForeignKey>();
    public final List<DatabaseTableKey> indices = new ArrayList<DatabaseTableKey>();
    public final List<DatabaseTableKey> exportedKeys = new ArrayList<DatabaseTableKey>();
    /**
     * LinkedHashSet keeps the names in the order they were added and ignores duplicates.
     */
    public final Set<String> versionColumns = new LinkedHashSet<String>();
    public final Set<String> autoIncrement = new LinkedHashSet<String>();
  }
}
