/*
 * Represents a table's primary key, reported as a constraint type and shown with the gold key
 * icon, while the base table key class handles everything else.
 */
package com.intellij.persistence.database.psi;

import com.intellij.persistence.database.DatabaseTableKeyInfo;

import icons.DatabaseIcons;

import javax.swing.Icon;

import org.jetbrains.annotations.NotNull;

public class DbDatabasePrimaryKeyImpl extends DbDatabaseTableKeyImpl<DatabaseTableKeyInfo> {
  public DbDatabasePrimaryKeyImpl(DbTableElementImpl tableElement, DatabaseTableKeyInfo primaryKey) {
    super(tableElement, primaryKey);
  }

  @NotNull
  @Override
  public DbElementType getType() {
    return DbElementType.CONSTRAINT;
  }

  @Override
  public Icon getIcon() {
    return DatabaseIcons.GoldKey;
  }

}
