/*
 * Represents a table's foreign key as a tree element. Every reference getter (table, schema,
 * catalog, columns, rules, deferrability) forwards to the foreign key info passed in at
 * construction. The owning table, name, column lookup and uniqueness come from the base key class;
 * only the element type and icon are overridden here.
 */
package com.intellij.persistence.database.psi;

import com.intellij.persistence.database.DatabaseForeignKeyInfo;
import com.intellij.persistence.database.DatabaseTableLongInfo;

import icons.DatabaseIcons;

import javax.swing.Icon;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A foreign key of a table, standing for the foreign key info the table was loaded with.
 */
public class DbDatabaseForeignKeyImpl extends DbDatabaseTableKeyImpl<DatabaseForeignKeyInfo> implements DbForeignKey {
  public DbDatabaseForeignKeyImpl(@NotNull DbTableElementImpl table, @NotNull DatabaseForeignKeyInfo info) {
    super(table, info);
  }

  @NotNull
  @Override
  public DbElementType getType() {
    // Reports FOREIGN_KEY in place of the base class's INDEX, so that lookups by type and the
    // documentation treat the element as a foreign key.
    return DbElementType.FOREIGN_KEY;
  }

  @Override
  public Icon getIcon() {
    return DatabaseIcons.BlueKey;
  }

  @Nullable
  @Override
  public DatabaseTableLongInfo getRefTable() {
    // May be null when the info has no resolved referenced table; the value is passed through
    // unchanged.
    return myInfo.getRefTable();
  }

  @Override
  public String getRefTableName() {
    return myInfo.getRefTableName();
  }

  @Override
  public String getRefSchema() {
    return myInfo.getRefSchema();
  }

  @Override
  public String getRefCatalog() {
    return myInfo.getRefCatalog();
  }

  @Override
  public String[] getRefColumnNames() {
    return myInfo.getRefColumnNames();
  }

  @Override
  public RuleAction getUpdateRule() {
    return myInfo.getUpdateRule();
  }

  @Override
  public RuleAction getDeleteRule() {
    return myInfo.getDeleteRule();
  }

  @Override
  public Deferrability getDeferrability() {
    return myInfo.getDeferrability();
  }
}
