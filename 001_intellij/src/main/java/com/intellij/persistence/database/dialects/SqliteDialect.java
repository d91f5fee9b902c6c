/*
 * Describes SQLite to the shared dialect machinery. Plain names keep their case, and catalogs,
 * schemas and modules get no display name. Every supports* switch shown returns false, because
 * ALTER TABLE here can't change keys, constraints or column definitions. Index creation blanks the
 * access method and tablespace but keeps the condition, and tables are renamed with ALTER TABLE
 * ... RENAME TO.
 */
package com.intellij.persistence.database.dialects;

import com.intellij.persistence.database.CaseMode;
import com.intellij.persistence.database.DatabaseTableInfo;
import com.intellij.persistence.database.DatabaseTableKeyInfo;
import com.intellij.persistence.database.DdlBuilder;
import com.intellij.persistence.database.psi.DbElementType;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * SQLite: names keep their case and are quoted with double quotes; there are no catalogs or
 * schemas to show; ALTER TABLE only renames tables and columns and adds columns, so keys are
 * declared in CREATE TABLE; an index may have a WHERE condition.
 */
public class SqliteDialect extends DatabaseDialect {
  public static final SqliteDialect INSTANCE = new SqliteDialect();

  protected SqliteDialect() {
  }

  @NotNull
  @Override
  public String getDisplayName() {
    return "SQLite";
  }

  @NotNull
  @Override
  protected CaseMode getPlainIdentifierCase() {
    // MIXED keeps names as written, so no case folding is assumed.
    return CaseMode.MIXED;
  }

  @Nullable
  @Override
  public String getTypeDisplayName(@NotNull DbElementType type) {
    // None of these three levels is named in SQLite, so all three get null, and other kinds keep
    // their names.
    if (type == DbElementType.CATALOG || type == DbElementType.SCHEMA || type == DbElementType.MODULE) return null;
    return type.getName();
  }

  @Override
  public boolean supportsAddPrimaryKey() {
    // Keys and constraints can't be added or dropped after CREATE TABLE, so this switch and the
    // five after it all return false.
    return false;
  }

  @Override
  public boolean supportsDropPrimaryKey() {
    return false;
  }

  @Override
  public boolean supportsAddForeignKeyConstraint() {
    return false;
  }

  @Override
  public boolean supportsDropForeignKey() {
    return false;
  }

  @Override
  public boolean supportsAddUniqueConstraint() {
    return false;
  }

  @Override
  public boolean supportsDropConstraint() {
    return false;
  }

  @Override
  public boolean supportsAlterColumnType() {
    // Column type, nullability and default can't be altered in place either.
    return false;
  }

  @Override
  public boolean supportsAlterColumnNull() {
    return false;
  }

  @Override
  public boolean supportsAlterColumnDefault() {
    return false;
  }

  @Override
  public boolean supportsCheckOptionsForViews() {
    // WITH CHECK OPTION is not offered for views.
    return false;
  }

  @NotNull
  @Override
  public DdlBuilder sqlCreateIndex(@NotNull DdlBuilder builder,
                                   @NotNull DatabaseTableKeyInfo index,
                                   @NotNull String accessMethod,
                                   @NotNull String tablespace,
                                   @NotNull String constraints) {
    // The access method and tablespace are replaced by empty strings, and only the condition in
    // constraints is passed on.
    return DialectUtils.getAddIndexSQL(builder, index, "", "", constraints);
  }

  @NotNull
  @Override
  public DdlBuilder sqlRenameTable(@NotNull DdlBuilder builder, @NotNull DatabaseTableInfo table, @NotNull String newName) {
    return builder.keywords("ALTER", "TABLE").space().qualifiedRef(table).space().keywords("RENAME", "TO").space().newName(newName);
  }
}
