/*
 * Describes Oracle to the shared dialect machinery. It maps JDBC types to Oracle type names,
 * writes byte literals through HEXTORAW and gives catalogs no display name. It builds foreign key,
 * primary key, column and rename statements by passing Oracle keywords and flags to DialectUtils
 * or to the DdlBuilder chain. Each statement method appends to the builder it is given and returns
 * that builder, so calls can be chained, and callers use the one shared INSTANCE.
 */
package com.intellij.persistence.database.dialects;

import com.intellij.openapi.util.text.StringUtil;
import com.intellij.persistence.database.DatabaseColumnInfo;
import com.intellij.persistence.database.DatabaseForeignKeyInfo;
import com.intellij.persistence.database.DatabaseTableInfo;
import com.intellij.persistence.database.DatabaseTableKeyInfo;
import com.intellij.persistence.database.DdlBuilder;
import com.intellij.persistence.database.psi.DbElementType;

import java.sql.Types;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Oracle: names fold to upper case and are quoted with double quotes; there are no catalogs, a
 * schema is a user and routines may lie in packages; columns are changed with MODIFY; a foreign
 * key has no ON UPDATE rule; byte strings are RAW.
 */
public class OracleDialect extends DatabaseDialect {
  public static final OracleDialect INSTANCE = new OracleDialect();

  protected OracleDialect() {
  }

  @NotNull
  @Override
  public String getDisplayName() {
    return "Oracle";
  }

  @Override
  protected boolean isPlainIdentifierChar(char c) {
    // Only '_', '$' and '#' are accepted by this check, so for example a name containing '@' is
    // not treated as plain.
    return c == '_' || c == '$' || c == '#';
  }

  @Nullable
  @Override
  public String getTypeDisplayName(@NotNull DbElementType type) {
    // Catalogs get no display name, and every other kind keeps its own name.
    if (type == DbElementType.CATALOG) return null;
    return type.getName();
  }

  @NotNull
  @Override
  protected String getJdbcTypeName(int jdbcType) {
    switch (jdbcType) {
      case Types.BIT:
      // BIT and BOOLEAN both become NUMBER(1), while every integer and decimal type below shares
      // plain NUMBER.
      case Types.BOOLEAN: return "NUMBER(1)";
      case Types.TINYINT:
      case Types.SMALLINT:
      case Types.INTEGER:
      case Types.BIGINT:
      case Types.DECIMAL:
      case Types.NUMERIC: return "NUMBER";
      case Types.REAL: return "BINARY_FLOAT";
      case Types.FLOAT:
      case Types.DOUBLE: return "BINARY_DOUBLE";
      case Types.VARCHAR: return "VARCHAR2";
      case Types.NVARCHAR: return "NVARCHAR2";
      // TIME maps to DATE, which in Oracle also holds a time of day, and types not listed fall
      // back to the base mapping.
      case Types.TIME: return "DATE";
      case Types.BINARY:
      case Types.VARBINARY: return "RAW";
      default: return super.getJdbcTypeName(jdbcType);
    }
  }

  @NotNull
  @Override
  public String getBinaryLiteralString(@NotNull byte[] bytes) {
    // The hex text from toHex is wrapped in HEXTORAW('...') so that it is read as RAW bytes rather
    // than as a character string.
    return "HEXTORAW('" + toHex(bytes) + "')";
  }

  @NotNull
  @Override
  public DdlBuilder sqlDefineForeignKey(@NotNull DdlBuilder builder, @NotNull DatabaseForeignKeyInfo key, boolean matchFull) {
    // A SET_DEFAULT delete rule is written as NO_ACTION, and any other delete rule is passed as
    // null. The update rule is always passed as NO_ACTION, and no deferrability is given.
    DatabaseForeignKeyInfo.RuleAction delete = key.getDeleteRule() == DatabaseForeignKeyInfo.RuleAction.SET_DEFAULT ? DatabaseForeignKeyInfo.RuleAction.NO_ACTION : null;
    return DialectUtils.foreignKeyTail(builder, key, null, false, delete, DatabaseForeignKeyInfo.RuleAction.NO_ACTION);
  }

  @NotNull
  @Override
  public DdlBuilder sqlDropPrimaryKey(@NotNull DdlBuilder builder, @NotNull DatabaseTableKeyInfo primaryKey) {
    return DialectUtils.getDropPrimaryKeySQL(builder, primaryKey, false, false);
  }

  @NotNull
  @Override
  public DdlBuilder sqlAlterColumnType(@NotNull DdlBuilder builder, @NotNull DatabaseColumnInfo from, @NotNull DatabaseColumnInfo to) {
    // Passes MODIFY with an empty second keyword, and the new definition comes from the target
    // column `to`.
    return DialectUtils.getColumnTypeAlterSQL(builder, "MODIFY", "", false, to);
  }

  @NotNull
  @Override
  public DdlBuilder sqlAlterColumnDefault(@NotNull DdlBuilder builder, @NotNull DatabaseColumnInfo column) {
    DialectUtils.columnDefaultAlter(builder, column, false);
    // After the shared default clause, a null or empty default gets DEFAULT NULL appended, so a
    // column whose default was removed ends in DEFAULT NULL.
    return StringUtil.isEmpty(column.getDefault()) ? builder.space().keywords("DEFAULT", "NULL") : builder;
  }

  @NotNull
  @Override
  public DdlBuilder sqlAlterColumnNullable(@NotNull DdlBuilder builder, @NotNull DatabaseColumnInfo column) {
    return DialectUtils.getColumnNullableAlterSQL(builder, column, "MODIFY", false);
  }

  @NotNull
  @Override
  public DdlBuilder sqlRenameTable(@NotNull DdlBuilder builder, @NotNull DatabaseTableInfo table, @NotNull String newName) {
    // Writes ALTER TABLE <reference> RENAME TO <new name>, where the reference text comes from
    // qualifiedRef.
    return builder.keywords("ALTER", "TABLE").space().qualifiedRef(table).space().keywords("RENAME", "TO").space().newName(newName);
  }
}
