/*
 * Describes PostgreSQL to the shared dialect machinery. Plain names fold to lower case, and an
 * extra reserved-word set widens the base check for names that must be quoted. JDBC byte types map
 * to BYTEA and long character types to TEXT, and four supports* switches are turned on. Index
 * creation passes the access method, tablespace and condition through to DialectUtils, and column
 * type changes use ALTER COLUMN ... TYPE.
 */
package com.intellij.persistence.database.dialects;

import com.intellij.persistence.database.CaseMode;
import com.intellij.persistence.database.DatabaseColumnInfo;
import com.intellij.persistence.database.DatabaseTableInfo;
import com.intellij.persistence.database.DatabaseTableKeyInfo;
import com.intellij.persistence.database.DdlBuilder;
import com.intellij.persistence.database.psi.DbElementType;

import java.sql.Types;

import java.util.Locale;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * PostgreSQL: names fold to lower case and are quoted with double quotes; a catalog is a database;
 * indexes take an access method, a tablespace and a WHERE condition; byte strings are bytea.
 */
public class PostgresqlDialect extends DatabaseDialect {
  public static final PostgresqlDialect INSTANCE = new PostgresqlDialect();

  /** The words PostgreSQL reserves besides the standard ones; such a name must be quoted. */
  private static final Set<String> RESERVED_WORDS = Set.of(
    "ANALYSE", "ANALYZE", "ARRAY", "ASYMMETRIC", "AUTHORIZATION", "BINARY", "BOTH", "COLLATE", "COLLATION",
    "CONCURRENTLY", "CURRENT_CATALOG", "CURRENT_ROLE", "CURRENT_SCHEMA", "DEFERRABLE", "DO", "FREEZE", "ILIKE",
    "INITIALLY", "ISNULL", "LATERAL", "LEADING", "LOCALTIME", "LOCALTIMESTAMP", "NOTNULL", "ONLY", "OVERLAPS",
    "PLACING", "RETURNING", "SESSION_USER", "SIMILAR", "SYMMETRIC", "TABLESAMPLE", "TRAILING", "VARIADIC", "VERBOSE",
    "WINDOW");

  protected PostgresqlDialect() {
  }

  @Override
  protected boolean isReservedWord(@NotNull String word) {
    // The set is consulted only when the base check says no. Upper-casing with Locale.ENGLISH
    // keeps the lookup independent of the default locale: under a Turkish locale "ilike" would
    // become "İLIKE" with a dotted capital and would miss "ILIKE".
    return super.isReservedWord(word) || RESERVED_WORDS.contains(word.toUpperCase(Locale.ENGLISH));
  }

  @NotNull
  @Override
  public String getDisplayName() {
    return "PostgreSQL";
  }

  @NotNull
  @Override
  protected CaseMode getPlainIdentifierCase() {
    // Plain names fold to lower case here, which matches how PostgreSQL stores unquoted names.
    return CaseMode.LOWER;
  }

  @Override
  protected boolean isPlainIdentifierChar(char c) {
    // Only '_' and '$' are accepted here; '#' is not, unlike in the Oracle dialect.
    return c == '_' || c == '$';
  }

  @Nullable
  @Override
  public String getTypeDisplayName(@NotNull DbElementType type) {
    // Catalogs are shown as databases and modules get no display name, while schemas and other
    // kinds keep their own names.
    if (type == DbElementType.CATALOG) return "database";
    return type == DbElementType.MODULE ? null : type.getName();
  }

  @NotNull
  @Override
  protected String getJdbcTypeName(int jdbcType) {
    switch (jdbcType) {
      case Types.BINARY:
      case Types.VARBINARY:
      case Types.LONGVARBINARY:
      // All four byte types, long or short, map to BYTEA, and the long character and large-object
      // text types map to TEXT. Other types use the base mapping.
      case Types.BLOB: return "BYTEA";
      case Types.LONGVARCHAR:
      case Types.LONGNVARCHAR:
      case Types.CLOB:
      case Types.NCLOB: return "TEXT";
      default: return super.getJdbcTypeName(jdbcType);
    }
  }

  @NotNull
  @Override
  public String getBinaryLiteralString(@NotNull byte[] bytes) {
    // The Java string "'\\x" is the three characters quote, backslash and x, so the result reads
    // '\x<hex>'::bytea, which is hex bytea input with an explicit cast.
    return "'\\x" + toHex(bytes) + "'::bytea";
  }

  @Override
  public boolean supportsEmptyTables() {
    // PostgreSQL allows a table with no columns.
    return true;
  }

  @Override
  public boolean supportsRenameView() {
    // Views can be renamed in this dialect.
    return true;
  }

  @Override
  protected boolean supportsCascade() {
    // CASCADE is allowed for this dialect.
    return true;
  }

  @Override
  protected boolean supportsMatchFull() {
    // MATCH FULL is allowed on foreign keys.
    return true;
  }

  @NotNull
  @Override
  public DdlBuilder sqlCreateIndex(@NotNull DdlBuilder builder,
                                   @NotNull DatabaseTableKeyInfo index,
                                   @NotNull String accessMethod,
                                   @NotNull String tablespace,
                                   @NotNull String constraints) {
    // All three extra arguments are passed on unchanged, unlike the SQLite, Sybase and SQL Server
    // dialects, which blank some of them.
    return DialectUtils.getAddIndexSQL(builder, index, accessMethod, tablespace, constraints);
  }

  @NotNull
  @Override
  public DdlBuilder sqlAlterColumnType(@NotNull DdlBuilder builder, @NotNull DatabaseColumnInfo from, @NotNull DatabaseColumnInfo to) {
    // Uses ALTER COLUMN with TYPE before the new type, which is taken from the target column `to`.
    return DialectUtils.getColumnTypeAlterSQL(builder, "ALTER COLUMN", "TYPE", false, to);
  }

  @NotNull
  @Override
  public DdlBuilder sqlRenameTable(@NotNull DdlBuilder builder, @NotNull DatabaseTableInfo table, @NotNull String newName) {
    return builder.keywords("ALTER", "TABLE").space().qualifiedRef(table).space().keywords("RENAME", "TO").space().newName(newName);
  }
}
