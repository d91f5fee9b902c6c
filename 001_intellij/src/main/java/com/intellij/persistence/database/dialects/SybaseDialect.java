/*
 * Describes Sybase ASE to the shared dialect machinery. Names are quoted with [ ] and keep their
 * case, schemas show as owners, and byte literals are 0x-prefixed hex. Table, view and column
 * renames all go through TsqlDialect.spRename, with the old name read back from the builder
 * through a marker. Column changes use MODIFY plus an explicit NULL or NOT NULL, and defaults use
 * REPLACE DEFAULT. Foreign keys are written not deferrable with RESTRICT rules, and indexes drop
 * the access method, tablespace and condition.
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

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Sybase ASE: names are quoted with brackets and keep their case; a catalog is a database and a
 * schema is an owner; objects and columns are renamed with sp_rename; columns are changed with
 * MODIFY and defaults with REPLACE; byte strings are written 0x...; foreign keys only restrict.
 */
public class SybaseDialect extends DatabaseDialect {
  public static final SybaseDialect INSTANCE = new SybaseDialect();

  protected SybaseDialect() {
  }

  @NotNull
  @Override
  public String getDisplayName() {
    return "Sybase";
  }

  @Override
  public char openQuote() {
    // Brackets around a name, as in [order], let a reserved word or an unusual character stand as
    // a name.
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
    // '_', '$', '#' and '@' are accepted, the same set as in the SQL Server dialect.
    return c == '_' || c == '$' || c == '#' || c == '@';
  }

  @Nullable
  @Override
  public String getTypeDisplayName(@NotNull DbElementType type) {
    if (type == DbElementType.CATALOG) return "database";
    // Catalogs are shown as databases and schemas as owners, while modules get no display name.
    if (type == DbElementType.SCHEMA) return "owner";
    return type == DbElementType.MODULE ? null : type.getName();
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

  @Override
  public boolean supportsCheckOptionsForViews() {
    return false;
  }

  @NotNull
  @Override
  public DdlBuilder sqlDefineForeignKey(@NotNull DdlBuilder builder, @NotNull DatabaseForeignKeyInfo key, boolean matchFull) {
    // Both the delete and the update rule are forced to RESTRICT whatever the key holds, and the
    // key is written NOT_DEFERRABLE.
    DatabaseForeignKeyInfo.RuleAction restrict = DatabaseForeignKeyInfo.RuleAction.RESTRICT;
    return DialectUtils.foreignKeyTail(builder, key, DatabaseForeignKeyInfo.Deferrability.NOT_DEFERRABLE, false, restrict, restrict);
  }

  @NotNull
  @Override
  public DdlBuilder sqlCreateIndex(@NotNull DdlBuilder builder,
                                   @NotNull DatabaseTableKeyInfo index,
                                   @NotNull String accessMethod,
                                   @NotNull String tablespace,
                                   @NotNull String constraints) {
    // All three index extras are blanked, so even a condition passed in constraints is not
    // written.
    return DialectUtils.getAddIndexSQL(builder, index, "", "", "");
  }

  @NotNull
  @Override
  public DdlBuilder sqlAlterColumnName(@NotNull DdlBuilder builder, @NotNull DatabaseColumnInfo column, @NotNull String newName) {
    // The marker records where the builder's text ends now, so the text written next can be read
    // back.
    DdlBuilder.Marker marker = builder.mark();
    builder.qualifiedRef(column.getTable()).symbol(".").columnRef(column);
    // extract returns the text written since mark, that is the table reference, a dot and the
    // column reference.
    String oldName = marker.extract();
    // Erasing that text leaves the builder as it was, so only the EXEC statement is emitted.
    // Without this step the reference would stay in front of EXEC.
    marker.replace("");
    // No third kind argument is passed here, unlike the SQL Server form, which adds 'COLUMN'.
    return TsqlDialect.spRename(builder, oldName, newName, null);
  }

  @NotNull
  @Override
  public DdlBuilder sqlRenameTable(@NotNull DdlBuilder builder, @NotNull DatabaseTableInfo table, @NotNull String newName) {
    // qualifiedName gives the reference text without leaving it in the builder, and sp_rename
    // takes it as its first quoted argument.
    return TsqlDialect.spRename(builder, TsqlDialect.qualifiedName(builder, table), newName, null);
  }

  @NotNull
  @Override
  public DdlBuilder sqlRenameView(@NotNull DdlBuilder builder, @NotNull DatabaseTableInfo view, @NotNull String newName) {
    return TsqlDialect.spRename(builder, TsqlDialect.qualifiedName(builder, view), newName, null);
  }

  @NotNull
  @Override
  public DdlBuilder sqlAlterColumnType(@NotNull DdlBuilder builder, @NotNull DatabaseColumnInfo from, @NotNull DatabaseColumnInfo to) {
    DialectUtils.getColumnTypeAlterSQL(builder, "MODIFY", "", false, to);
    // After the MODIFY clause, the nullability of `to` is always written out, so a non-nullable
    // target ends in NOT NULL and a nullable one in NULL.
    return to.isNullable() ? builder.space().keyword("NULL") : builder.space().keywords("NOT", "NULL");
  }

  @NotNull
  @Override
  public DdlBuilder sqlAlterColumnDefault(@NotNull DdlBuilder builder, @NotNull DatabaseColumnInfo column) {
    // Writes the shared prefix with REPLACE, then DEFAULT and a space, and the value follows.
    alterColumnPrefix(builder, column, "REPLACE").space().keyword("DEFAULT").space();
    // A null or empty default becomes DEFAULT NULL; otherwise the default text is written as given
    // through literal.
    return StringUtil.isEmpty(column.getDefault()) ? builder.keyword("NULL") : builder.literal(column.getDefault());
  }

  @NotNull
  @Override
  public DdlBuilder sqlAlterColumnNullable(@NotNull DdlBuilder builder, @NotNull DatabaseColumnInfo column) {
    // Uses MODIFY with the last flag set to true, as the SQL Server dialect does, while the Oracle
    // dialect passes false.
    return DialectUtils.getColumnNullableAlterSQL(builder, column, "MODIFY", true);
  }
}
