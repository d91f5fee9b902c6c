package com.intellij.persistence.database.dialects;

import com.intellij.persistence.database.DatabaseForeignKeyInfo;
import com.intellij.persistence.database.DatabaseTableInfo;
import com.intellij.persistence.database.DatabaseTableKeyInfo;
import com.intellij.persistence.database.DdlBuilder;
import com.intellij.persistence.database.psi.DbElementType;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * DB2: names fold to upper case and are quoted with double quotes; there are no catalogs; a table
 * is renamed with RENAME TABLE; a column definition has no NULL word; a foreign key's update rule
 * only restricts and it can't be deferred.
 */
public class Db2Dialect extends DatabaseDialect {
  public static final Db2Dialect INSTANCE = new Db2Dialect();

  protected Db2Dialect() {
  }

  @NotNull
  @Override
  public String getDisplayName() {
    return "DB2";
  }

  @Nullable
  @Override
  public String getTypeDisplayName(@NotNull DbElementType type) {
    if (type == DbElementType.CATALOG) return null;
    return type.getName();
  }

  @Override
  protected boolean supportsNullQualifier() {
    return false;
  }

  @NotNull
  @Override
  public DdlBuilder sqlDefineForeignKey(@NotNull DdlBuilder builder, @NotNull DatabaseForeignKeyInfo key, boolean matchFull) {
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
  public DdlBuilder sqlRenameTable(@NotNull DdlBuilder builder, @NotNull DatabaseTableInfo table, @NotNull String newName) {
    return builder.keywords("RENAME", "TABLE").space().qualifiedRef(table).space().keyword("TO").space().newName(newName);
  }
}
