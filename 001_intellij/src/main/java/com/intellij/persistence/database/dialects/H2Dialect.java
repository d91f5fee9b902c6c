package com.intellij.persistence.database.dialects;

import com.intellij.persistence.database.DatabaseColumnInfo;
import com.intellij.persistence.database.DatabaseTableInfo;
import com.intellij.persistence.database.DatabaseTableKeyInfo;
import com.intellij.persistence.database.DdlBuilder;
import com.intellij.persistence.database.psi.DbElementType;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * H2: names fold to upper case and are quoted with double quotes; a column is renamed with ALTER
 * COLUMN ... RENAME TO and an index may be a HASH index.
 */
public class H2Dialect extends DatabaseDialect {
  public static final H2Dialect INSTANCE = new H2Dialect();

  protected H2Dialect() {
  }

  @NotNull
  @Override
  public String getDisplayName() {
    return "H2";
  }

  @Nullable
  @Override
  public String getTypeDisplayName(@NotNull DbElementType type) {
    return type == DbElementType.MODULE ? null : type.getName();
  }

  @Override
  public boolean supportsEmptyTables() {
    return true;
  }

  @Override
  protected boolean supportsCascade() {
    return true;
  }

  @NotNull
  @Override
  public DdlBuilder sqlCreateIndex(@NotNull DdlBuilder builder,
                                   @NotNull DatabaseTableKeyInfo index,
                                   @NotNull String accessMethod,
                                   @NotNull String tablespace,
                                   @NotNull String constraints) {
    return DialectUtils.createIndex(builder, index, accessMethod);
  }

  @NotNull
  @Override
  public DdlBuilder sqlDropPrimaryKey(@NotNull DdlBuilder builder, @NotNull DatabaseTableKeyInfo primaryKey) {
    return DialectUtils.getDropPrimaryKeySQL(builder, primaryKey, false, false);
  }

  @NotNull
  @Override
  public DdlBuilder sqlAlterColumnName(@NotNull DdlBuilder builder, @NotNull DatabaseColumnInfo column, @NotNull String newName) {
    return DialectUtils.getColumnNameAlterSQL(builder, column, newName, "ALTER COLUMN", "RENAME TO");
  }

  @NotNull
  @Override
  public DdlBuilder sqlAlterColumnNullable(@NotNull DdlBuilder builder, @NotNull DatabaseColumnInfo column) {
    alterColumnPrefix(builder, column, "ALTER COLUMN").space().keyword("SET").space();
    return column.isNullable() ? builder.keyword("NULL") : builder.keywords("NOT", "NULL");
  }

  @NotNull
  @Override
  public DdlBuilder sqlRenameTable(@NotNull DdlBuilder builder, @NotNull DatabaseTableInfo table, @NotNull String newName) {
    return builder.keywords("ALTER", "TABLE").space().qualifiedRef(table).space().keywords("RENAME", "TO").space().newName(newName);
  }
}
