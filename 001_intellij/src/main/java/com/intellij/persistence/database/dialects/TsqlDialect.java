/*
 * Describes SQL Server to the shared dialect machinery. It maps JDBC types, quotes names with [ ]
 * and writes 0x hex byte literals. It also holds the static helpers qualifiedName, spRename and
 * stringLiteral, which the Sybase dialect reuses. Renames capture the old reference text through a
 * builder marker and then emit an EXEC sp_rename call with quoted arguments. Column type changes
 * always restate NULL or NOT NULL, and a default can only be added: an empty default makes the
 * call throw.
 */
package com.intellij.persistence.database.dialects;

import com.intellij.openapi.util.text.StringUtil;
import com.intellij.persistence.database.CaseMode;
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
 * SQL Server (Transact-SQL): names are quoted with brackets and keep their case; a catalog is a
 * database; objects and columns are renamed with sp_rename; a default is a constraint that is
 * added with ADD DEFAULT ... FOR; byte strings are written 0x...; foreign keys can't be deferred.
 */
public class TsqlDialect extends DatabaseDialect {
  public static final TsqlDialect INSTANCE = new TsqlDialect();

  protected TsqlDialect() {
  }

  @NotNull
  @Override
  public String getDisplayName() {
    return "SQL Server";
  }

  @Override
  public char openQuote() {
    // Brackets quote a name, as in [order].
    return '[';
  }

  @Override
  public char closeQuote() {
    return ']';
  }

  @NotNull
  @Override
  protected CaseMode getPlainIdentifierCase() {
    return CaseMode.MIXED;
  }

  @Override
  protected boolean isPlainIdentifierChar(char c) {
    // '_', '$', '#' and '@' are accepted as plain name characters.
    return c == '_' || c == '$' || c == '#' || c == '@';
  }

  @Nullable
  @Override
  public String getTypeDisplayName(@NotNull DbElementType type) {
    // Catalogs are shown as databases and modules get no display name, while schemas keep their
    // own name.
    if (type == DbElementType.CATALOG) return "database";
    return type == DbElementType.MODULE ? null : type.getName();
  }

  @NotNull
  @Override
  protected String getJdbcTypeName(int jdbcType) {
    switch (jdbcType) {
      case Types.BOOLEAN:
      // BOOLEAN and BIT both map to BIT. DOUBLE maps to FLOAT, whose default precision in SQL
      // Server is that of a double.
      case Types.BIT: return "BIT";
      case Types.DOUBLE: return "FLOAT";
      case Types.LONGVARCHAR:
      // The long and large-object types map to the (MAX) forms: for example CLOB becomes
      // VARCHAR(MAX) and BLOB becomes VARBINARY(MAX).
      case Types.CLOB: return "VARCHAR(MAX)";
      case Types.LONGNVARCHAR:
      case Types.NCLOB: return "NVARCHAR(MAX)";
      case Types.LONGVARBINARY:
      case Types.BLOB: return "VARBINARY(MAX)";
      // TIMESTAMP maps to DATETIME2, and all other types fall back to the base mapping.
      case Types.TIMESTAMP: return "DATETIME2";
      default: return super.getJdbcTypeName(jdbcType);
    }
  }

  @NotNull
  @Override
  public String getBinaryLiteralString(@NotNull byte[] bytes) {
    // Writes 0x followed by the hex from toHex, with no quotes.
    return "0x" + toHex(bytes);
  }

  @Override
  public boolean supportsRenameView() {
    return true;
  }

  @NotNull
  @Override
  public DdlBuilder sqlDefineForeignKey(@NotNull DdlBuilder builder, @NotNull DatabaseForeignKeyInfo key, boolean matchFull) {
    // The key is written NOT_DEFERRABLE, and null is passed for both the delete and the update
    // rule.
    return DialectUtils.foreignKeyTail(builder, key, DatabaseForeignKeyInfo.Deferrability.NOT_DEFERRABLE, false, null, null);
  }

  @NotNull
  @Override
  public DdlBuilder sqlCreateIndex(@NotNull DdlBuilder builder,
                                   @NotNull DatabaseTableKeyInfo index,
                                   @NotNull String accessMethod,
                                   @NotNull String tablespace,
                                   @NotNull String constraints) {
    // The access method and tablespace are blanked, and the condition in constraints is kept.
    return DialectUtils.getAddIndexSQL(builder, index, "", "", constraints);
  }

  @NotNull
  @Override
  public DdlBuilder sqlAlterColumnName(@NotNull DdlBuilder builder, @NotNull DatabaseColumnInfo column, @NotNull String newName) {
    DdlBuilder.Marker marker = builder.mark();
    // The table reference, a dot and the column reference are written only so their text can be
    // read back, and replace("") then removes them again.
    builder.qualifiedRef(column.getTable()).symbol(".").columnRef(column);
    String oldName = marker.extract();
    marker.replace("");
    // The 'COLUMN' kind tells sp_rename that the first name is table.column, giving EXEC sp_rename
    // '<table>.<column>', '<new>', 'COLUMN'.
    return spRename(builder, oldName, newName, "COLUMN");
  }

  @NotNull
  @Override
  public DdlBuilder sqlRenameTable(@NotNull DdlBuilder builder, @NotNull DatabaseTableInfo table, @NotNull String newName) {
    // Tables and views are renamed without a kind argument.
    return spRename(builder, qualifiedName(builder, table), newName, null);
  }

  @NotNull
  @Override
  public DdlBuilder sqlRenameView(@NotNull DdlBuilder builder, @NotNull DatabaseTableInfo view, @NotNull String newName) {
    return spRename(builder, qualifiedName(builder, view), newName, null);
  }

  /** The reference to the table as the builder would write it, without writing it. */
  static String qualifiedName(@NotNull DdlBuilder builder, @NotNull DatabaseTableInfo table) {
    // mark, write, extract and replace must run in this order. The reference is written only so
    // its text can be read, and replace("") takes it back out, so the caller's builder ends
    // unchanged.
    DdlBuilder.Marker marker = builder.mark();
    builder.qualifiedRef(table);
    String name = marker.extract();
    marker.replace("");
    return name;
  }

  /** EXEC sp_rename 'old', 'new'[, 'kind'] */
  static DdlBuilder spRename(@NotNull DdlBuilder builder, @NotNull String oldName, @NotNull String newName, @Nullable String kind) {
    // Each argument goes through stringLiteral, so renaming to u gives EXEC sp_rename '<old
    // reference>', 'u'.
    builder.keyword("EXEC").space().plain("sp_rename").space().literal(stringLiteral(oldName)).symbol(",").space().literal(stringLiteral(newName));
    // A kind, when given, becomes a third quoted argument.
    if (kind != null) builder.symbol(",").space().literal(stringLiteral(kind));
    return builder;
  }

  static String stringLiteral(@NotNull String s) {
    // Doubles each single quote and wraps the result in quotes: o'k becomes 'o''k', and an empty
    // string becomes ''.
    return "'" + s.replace("'", "''") + "'";
  }

  @NotNull
  @Override
  public DdlBuilder sqlAlterColumnType(@NotNull DdlBuilder builder, @NotNull DatabaseColumnInfo from, @NotNull DatabaseColumnInfo to) {
    DialectUtils.getColumnTypeAlterSQL(builder, "ALTER COLUMN", "", false, to);
    // The new nullability is written after the type every time, so a nullable target ends with
    // NULL and a non-nullable one with NOT NULL.
    return to.isNullable() ? builder.space().keyword("NULL") : builder.space().keywords("NOT", "NULL");
  }

  /** A default is a constraint: it is added with ADD DEFAULT ... FOR; dropping one needs its name. */
  @NotNull
  @Override
  public DdlBuilder sqlAlterColumnDefault(@NotNull DdlBuilder builder, @NotNull DatabaseColumnInfo column) {
    // A null or empty default asks for the default to go, but that needs the constraint's name, so
    // the method throws the exception built by unsupported instead of writing SQL.
    if (StringUtil.isEmpty(column.getDefault())) throw unsupported("Dropping a default constraint without its name");
    // For example, a default of 0 on column c gives ALTER TABLE <table> ADD DEFAULT 0 FOR c.
    return builder.keywords("ALTER", "TABLE").space().qualifiedRef(column.getTable()).space().keywords("ADD", "DEFAULT").space()
      .literal(column.getDefault()).space().keyword("FOR").space().columnRef(column);
  }

  @NotNull
  @Override
  public DdlBuilder sqlAlterColumnNullable(@NotNull DdlBuilder builder, @NotNull DatabaseColumnInfo column) {
    // Uses ALTER COLUMN with the last flag set to true.
    return DialectUtils.getColumnNullableAlterSQL(builder, column, "ALTER COLUMN", true);
  }
}
