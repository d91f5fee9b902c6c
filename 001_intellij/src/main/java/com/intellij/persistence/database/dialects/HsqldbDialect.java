/*
 * Adapts the base dialect to HSQLDB. Module types are hidden and cascade is enabled. Foreign keys
 * and primary-key drops go through DialectUtils, while column and table renames and nullability
 * changes use the same ALTER shapes as the H2 dialect, all appended to the caller's DdlBuilder.
 */
package com.intellij.persistence.database.dialects;

import com.intellij.persistence.database.DatabaseColumnInfo;
import com.intellij.persistence.database.DatabaseForeignKeyInfo;
import com.intellij.persistence.database.DatabaseTableInfo;
import com.intellij.persistence.database.DatabaseTableKeyInfo;
import com.intellij.persistence.database.DdlBuilder;
import com.intellij.persistence.database.psi.DbElementType;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * HSQLDB: names fold to upper case and are quoted with double quotes; foreign keys can't be
 * deferred.
 */
public class HsqldbDialect extends DatabaseDialect {
  public static final HsqldbDialect INSTANCE = new HsqldbDialect();

  protected HsqldbDialect() {
  }

  @NotNull
  @Override
  public String getDisplayName() {
    return "HSQLDB";
  }

  @Nullable
  @Override
  public String getTypeDisplayName(@NotNull DbElementType type) {
    // MODULE yields null; every other type, CATALOG included, keeps its getName().
    return type == DbElementType.MODULE ? null : type.getName();
  }

  @Override
  protected boolean supportsCascade() {
    return true;
  }

  @NotNull
  @Override
  public DdlBuilder sqlDefineForeignKey(@NotNull DdlBuilder builder, @NotNull DatabaseForeignKeyInfo key, boolean matchFull) {
    // Unlike the Derby and DB2 dialects, this passes null as the last rule argument rather than
    // NO_ACTION; matchFull is not used.
    return DialectUtils.foreignKeyTail(builder, key, DatabaseForeignKeyInfo.Deferrability.NOT_DEFERRABLE, false, null, null);
  }

  @NotNull
  @Override
  public DdlBuilder sqlDropPrimaryKey(@NotNull DdlBuilder builder, @NotNull DatabaseTableKeyInfo primaryKey) {
    return DialectUtils.getDropPrimaryKeySQL(builder, primaryKey, false, false);
  }

  @NotNull
  @Override
  public DdlBuilder sqlAlterColumnName(@NotNull DdlBuilder builder, @NotNull DatabaseColumnInfo column, @NotNull String newName) {
    // Same shape as in the H2 dialect: ALTER COLUMN, then RENAME TO, then the new name.
    return DialectUtils.getColumnNameAlterSQL(builder, column, newName, "ALTER COLUMN", "RENAME TO");
  }

  @NotNull
  @Override
  public DdlBuilder sqlAlterColumnNullable(@NotNull DdlBuilder builder, @NotNull DatabaseColumnInfo column) {
    alterColumnPrefix(builder, column, "ALTER COLUMN").space().keyword("SET").space();
    // A nullable column ends with SET NULL and any other column with SET NOT NULL, so the
    // statement always states the wanted value.
    return column.isNullable() ? builder.keyword("NULL") : builder.keywords("NOT", "NULL");
  }

  @NotNull
  @Override
  public DdlBuilder sqlRenameTable(@NotNull DdlBuilder builder, @NotNull DatabaseTableInfo table, @NotNull String newName) {
    // Example: renaming T to U yields ALTER TABLE T RENAME TO U.
    return builder.keywords("ALTER", "TABLE").space().qualifiedRef(table).space().keywords("RENAME", "TO").space().newName(newName);
  }
}
