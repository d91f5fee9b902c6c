/*
 * Represents one column as a leaf in a schema comparison. Its comparison text is built from the
 * type, NOT NULL and the default. Its migration step either adds the column through the target
 * dialect or drops it through DialectUtils.
 */
package com.intellij.persistence.database.diff;

import com.intellij.ide.diff.DiffElement;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.persistence.database.DatabaseColumnInfo;
import com.intellij.persistence.database.DdlBuilder;
import com.intellij.persistence.database.dialects.DatabaseDialect;
import com.intellij.persistence.database.dialects.DialectUtils;
import com.intellij.persistence.database.psi.DbColumnElement;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A column as one side of a table comparison, compared by its type, nullability and default.
 */
public class DbColumnDiffElement extends DbDiffElement<DbColumnElement> {
  public DbColumnDiffElement(@NotNull DbColumnElement column) {
    super(column);
  }

  @Override
  public boolean isContainer() {
    // A column has no children, so it is compared only by its definition text.
    return false;
  }

  @Override
  public DiffElement[] getChildren() {
    return EMPTY_ARRAY;
  }

  @NotNull
  @Override
  protected String getDefinition() {
    return getColumnDefinition(getValue());
  }

  /**
   * "VARCHAR(20) NOT NULL DEFAULT 'x'"
   */
  @NotNull
  static String getColumnDefinition(@NotNull DatabaseColumnInfo column) {
    // A fresh DdlBuilder writes only the type, so a nullable column with no default yields that
    // type text alone, for example INTEGER.
    String definition = new DdlBuilder().type(column).getStatement();
    if (!column.isNullable()) definition += " NOT NULL";
    // The default is appended exactly as stored, so 0 and '0' make two definitions differ.
    if (StringUtil.isNotEmpty(column.getDefault())) definition += " DEFAULT " + column.getDefault();
    return definition;
  }

  /**
   * Adds the column to its table on the migrated side, or drops it there.
   */
  @Override
  public void generateMigrationStatements(@NotNull DdlBuilder builder,
                                          @NotNull DdlBuilder addKeyBuilder,
                                          @NotNull DdlBuilder dropKeyBuilder,
                                          @Nullable DatabaseDialect dialect) {
    // A non-null dialect means the column is created on the migrated side, and null means it is
    // dropped there. Either way, newStatement ends the statement.
    if (dialect != null) {
      dialect.sqlAddColumn(builder, getValue()).newStatement();
    }
    else {
      DialectUtils.getColumnDropSQL(builder, getValue()).newStatement();
    }
  }
}
