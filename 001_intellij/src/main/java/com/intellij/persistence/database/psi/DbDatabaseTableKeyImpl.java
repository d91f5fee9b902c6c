/*
 * Pairs a table element with the key info it was loaded with. The name, column names and
 * uniqueness are read from that info on each call, and both the parent and the table getters
 * return the owning table.
 */
package com.intellij.persistence.database.psi;

import com.intellij.persistence.database.DatabaseTableKeyInfo;

import icons.DatabaseIcons;

import javax.swing.Icon;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A key of a table (an index here; the primary and foreign keys extend it) that stands for the key
 * info the table was loaded with.
 */
public class DbDatabaseTableKeyImpl<T extends DatabaseTableKeyInfo> extends DbElementImpl implements DbTableKey {
  private final DbTableElementImpl myTable;
  /**
   * Protected and typed as T, so that subclasses can read their more specific info, such as
   * foreign key references, without a cast.
   */
  protected final T myInfo;

  public DbDatabaseTableKeyImpl(@NotNull DbTableElementImpl table, @NotNull T info) {
    myTable = table;
    myInfo = info;
  }

  @Override
  public T getDelegate() {
    return myInfo;
  }

  @NotNull
  @Override
  public DbElementType getType() {
    // INDEX is the default type; subclasses for other kinds of key override it.
    return DbElementType.INDEX;
  }

  @Override
  public Icon getIcon() {
    return DatabaseIcons.Index;
  }

  @Override
  public DbTableElement getDbParent() {
    return myTable;
  }

  @Override
  public DbTableElement getTable() {
    return myTable;
  }

  @Override
  public String getName() {
    return myInfo.getName();
  }

  @Override
  public String[] getColumnNames() {
    return myInfo.getColumnNames();
  }

  @Nullable
  @Override
  public DbColumnElement getColumn(int index) {
    // Looks up the name at that position through the table's findColumn. For names ["a", "b"],
    // index 1 looks up "b". The index must lie within getColumnNames, and the result is null when
    // the table has no column of that name.
    return myTable.findColumn(getColumnNames()[index]);
  }

  @Override
  public boolean isUnique() {
    return myInfo.isUnique();
  }
}
