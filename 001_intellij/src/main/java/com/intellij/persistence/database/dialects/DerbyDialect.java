/*
 * Produces Derby DDL by overriding hooks of DatabaseDialect. Each sql* method appends keywords,
 * names and literals to the DdlBuilder it is given and returns that same builder, so callers can
 * chain more text onto it. Capability methods answer false where Derby lacks a clause. Foreign
 * keys, primary-key drops and nullability changes are handed to DialectUtils with Derby's
 * arguments.
 */
package com.intellij.persistence.database.dialects;

import com.intellij.openapi.util.text.StringUtil;
import com.intellij.persistence.database.DatabaseColumnInfo;
import com.intellij.persistence.database.DatabaseForeignKeyInfo;
import com.intellij.persistence.database.DatabaseTableInfo;
import com.intellij.persistence.database.DatabaseTableKeyInfo;
import com.intellij.persistence.database.DdlBuilder;
import com.intellij.persistence.database.psi.DbElementType;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Derby: names fold to upper case and are quoted with double quotes; there are no catalogs; tables
 * and columns are renamed with RENAME TABLE and RENAME COLUMN; a column is added with ADD COLUMN
 * and its definition has no NULL word; a foreign key's update rule only restricts and it can't be
 * deferred; views have no check option.
 */
public class DerbyDialect extends DatabaseDialect {
  /**
   * The class declares no instance fields, so this one shared instance can serve every caller. The
   * constructor is protected rather than private, which lets a subclass extend the dialect.
   */
  public static final DerbyDialect INSTANCE = new DerbyDialect();

  protected DerbyDialect() {
  }

  @NotNull
  @Override
  public String getDisplayName() {
    return "Derby";
  }

  @Nullable
  @Override
  public String getTypeDisplayName(@NotNull DbElementType type) {
    // Null is returned for CATALOG and MODULE; any other type, for example SCHEMA, yields its own
    // getName().
    if (type == DbElementType.CATALOG || type == DbElementType.MODULE) return null;
    return type.getName();
  }

  @Override
  public boolean supportsCheckOptionsForViews() {
    return false;
  }

  @Override
  protected boolean supportsNullQualifier() {
    return false;
  }

  @NotNull
  @Override
  public DdlBuilder sqlDefineForeignKey(@NotNull DdlBuilder builder, @NotNull DatabaseForeignKeyInfo key, boolean matchFull) {
    // The matchFull flag is not used, so the clause comes out the same either way. NOT_DEFERRABLE
    // and NO_ACTION are passed as fixed arguments.
    return DialectUtils.foreignKeyTail(builder, key, DatabaseForeignKeyInfo.Deferrability.NOT_DEFERRABLE, false, null,
                                       DatabaseForeignKeyInfo.RuleAction.NO_ACTION);
  }

  @NotNull
  @Override
  public DdlBuilder sqlDropPrimaryKey(@NotNull DdlBuilder builder, @NotNull DatabaseTableKeyInfo primaryKey) {
    return DialectUtils.getDropPrimaryKeySQL(builder, primaryKey, false, false);
  }

  @NotNull
  @Override
  public DdlBuilder sqlAddColumn(@NotNull DdlBuilder builder, @NotNull DatabaseColumnInfo column) {
    // Example: a non-nullable INTEGER column AGE with default 0 on table T gives ALTER TABLE T ADD
    // COLUMN AGE INTEGER DEFAULT 0 NOT NULL.
    builder.keywords("ALTER", "TABLE").space().qualifiedRef(column.getTable()).space().keywords("ADD", "COLUMN").space();
    builder.newName(column.getName()).space().type(column);
    // A null or empty default adds no DEFAULT clause, and a nullable column adds no nullability
    // words.
    if (StringUtil.isNotEmpty(column.getDefault())) builder.space().keyword("DEFAULT").space().literal(column.getDefault());
    if (!column.isNullable()) builder.space().keywords("NOT", "NULL");
    return builder;
  }

  @NotNull
  @Override
  public DdlBuilder sqlAlterColumnName(@NotNull DdlBuilder builder, @NotNull DatabaseColumnInfo column, @NotNull String newName) {
    // The column is qualified by its table with a literal dot, giving for example RENAME COLUMN
    // T.AGE TO YEARS.
    builder.keywords("RENAME", "COLUMN").space().qualifiedRef(column.getTable()).symbol(".").columnRef(column).space();
    return builder.keyword("TO").space().newName(newName);
  }

  @NotNull
  @Override
  public DdlBuilder sqlAlterColumnDefault(@NotNull DdlBuilder builder, @NotNull DatabaseColumnInfo column) {
    alterColumnPrefix(builder, column, "ALTER COLUMN").space().keyword("DEFAULT").space();
    // A null or empty default is written as DEFAULT NULL, which clears the column's default rather
    // than leaving it as it was.
    return StringUtil.isEmpty(column.getDefault()) ? builder.keyword("NULL") : builder.literal(column.getDefault());
  }

  @NotNull
  @Override
  public DdlBuilder sqlAlterColumnNullable(@NotNull DdlBuilder builder, @NotNull DatabaseColumnInfo column) {
    return DialectUtils.getColumnNullableAlterSQL(builder, column, "ALTER COLUMN", false);
  }

  @NotNull
  @Override
  public DdlBuilder sqlRenameTable(@NotNull DdlBuilder builder, @NotNull DatabaseTableInfo table, @NotNull String newName) {
    return builder.keywords("RENAME", "TABLE").space().qualifiedRef(table).space().keyword("TO").space().newName(newName);
  }
}
