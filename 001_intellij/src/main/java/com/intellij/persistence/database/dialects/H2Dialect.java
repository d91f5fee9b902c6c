/*
 * Adapts the base dialect to H2. It widens the reserved-word test so more names count as reserved,
 * and turns on empty tables, view renaming and cascade. Index, column and table changes are
 * written in H2's ALTER syntax, and every sql* method appends to and returns the caller's
 * DdlBuilder.
 */
package com.intellij.persistence.database.dialects;

import com.intellij.persistence.database.DatabaseColumnInfo;
import com.intellij.persistence.database.DatabaseTableInfo;
import com.intellij.persistence.database.DatabaseTableKeyInfo;
import com.intellij.persistence.database.DdlBuilder;
import com.intellij.persistence.database.psi.DbElementType;

import java.util.Locale;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * H2: names fold to upper case and are quoted with double quotes; a column is renamed with ALTER
 * COLUMN ... RENAME TO and an index may be a HASH index.
 */
public class H2Dialect extends DatabaseDialect {
  public static final H2Dialect INSTANCE = new H2Dialect();

  /** The words H2 reserves besides the standard ones; such a name must be quoted. */
  private static final Set<String> RESERVED_WORDS = Set.of(
    "ARRAY", "ASYMMETRIC", "AUTHORIZATION", "CURRENT_CATALOG", "CURRENT_PATH", "CURRENT_ROLE", "CURRENT_SCHEMA", "DAY",
    "HOUR", "IF", "INTERVAL", "LOCALTIME", "LOCALTIMESTAMP", "MINUS", "MINUTE", "MONTH", "QUALIFY", "ROWNUM", "SECOND",
    "SESSION_USER", "SYMMETRIC", "SYSTEM_USER", "TOP", "UESCAPE", "UNKNOWN", "VALUE", "WINDOW", "YEAR", "_ROWID_");

  protected H2Dialect() {
  }

  @Override
  protected boolean isReservedWord(@NotNull String word) {
    // The word is upper-cased with Locale.ENGLISH so the lookup does not depend on the default
    // locale; under a Turkish locale "if" would become "İF" and miss the set. Example: "year"
    // becomes "YEAR", which is in the set, so a column with that name counts as reserved.
    return super.isReservedWord(word) || RESERVED_WORDS.contains(word.toUpperCase(Locale.ENGLISH));
  }

  @NotNull
  @Override
  public String getDisplayName() {
    return "H2";
  }

  @Nullable
  @Override
  public String getTypeDisplayName(@NotNull DbElementType type) {
    // Only MODULE is hidden; CATALOG, unlike in the DB2 and Derby dialects, keeps its name.
    return type == DbElementType.MODULE ? null : type.getName();
  }

  @Override
  public boolean supportsEmptyTables() {
    return true;
  }

  @Override
  public boolean supportsRenameView() {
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
    // Only the access method reaches DialectUtils; tablespace and constraints are not used in H2's
    // index statement.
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
    // The statement always names the wanted state: it ends with SET NULL for a nullable column and
    // SET NOT NULL otherwise.
    return column.isNullable() ? builder.keyword("NULL") : builder.keywords("NOT", "NULL");
  }

  @NotNull
  @Override
  public DdlBuilder sqlRenameTable(@NotNull DdlBuilder builder, @NotNull DatabaseTableInfo table, @NotNull String newName) {
    // Example: renaming table T to U gives ALTER TABLE T RENAME TO U.
    return builder.keywords("ALTER", "TABLE").space().qualifiedRef(table).space().keywords("RENAME", "TO").space().newName(newName);
  }
}
