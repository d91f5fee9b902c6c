package com.intellij.persistence.database.diff;

import com.intellij.ide.diff.DiffElement;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.persistence.database.DatabaseForeignKeyInfo;
import com.intellij.persistence.database.DatabaseTableKeyInfo;
import com.intellij.persistence.database.DbImplUtil;
import com.intellij.persistence.database.DdlBuilder;
import com.intellij.persistence.database.dialects.DatabaseDialect;
import com.intellij.persistence.database.dialects.DialectUtils;
import com.intellij.persistence.database.psi.DbColumnElement;
import com.intellij.persistence.database.psi.DbTableElement;

import java.util.Collections;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A table as one side of a comparison. In a schema comparison it is a leaf, compared by its
 * columns, primary key and foreign keys; as a container its columns are the children, so a
 * changed table can be compared column by column.
 */
public class DbTableDiffElement extends DbDiffElement<DbTableElement> {
  private final boolean myContainer;

  public DbTableDiffElement(@NotNull DbTableElement table, boolean container) {
    super(table);
    myContainer = container;
  }

  @Override
  public boolean isContainer() {
    return myContainer;
  }

  @Override
  public DiffElement[] getChildren() {
    if (!myContainer) return EMPTY_ARRAY;
    List<? extends DbColumnElement> columns = getValue().getColumns();
    DiffElement[] children = new DiffElement[columns.size()];
    for (int i = 0; i < children.length; i++) {
      DbColumnDiffElement child = new DbColumnDiffElement(columns.get(i));
      child.setSettings(getSettings());
      children[i] = child;
    }
    return children;
  }

  /**
   * One line per column ("name: definition"), then the primary key columns and each foreign key
   * with the table and columns it references.
   */
  @NotNull
  @Override
  protected String getDefinition() {
    DbTableElement table = getValue();
    StringBuilder sb = new StringBuilder();
    for (DbColumnElement column : table.getColumns()) {
      sb.append(column.getName()).append(": ").append(DbColumnDiffElement.getColumnDefinition(column)).append('\n');
    }
    DatabaseTableKeyInfo primaryKey = table.getPrimaryKey();
    if (primaryKey != null) {
      sb.append("primary key (").append(StringUtil.join(primaryKey.getColumnNames(), ", ")).append(")\n");
    }
    for (DatabaseForeignKeyInfo key : table.getForeignKeys()) {
      sb.append("foreign key (").append(StringUtil.join(key.getColumnNames(), ", ")).append(") references ")
        .append(key.getRefTableName()).append(" (").append(StringUtil.join(key.getRefColumnNames(), ", ")).append(")\n");
    }
    return sb.toString();
  }

  /**
   * Creates the table with its columns and primary key (what the comparison looks at), with its
   * foreign keys in addKeyBuilder; or drops its foreign keys (in dropKeyBuilder) and then the
   * table.
   */
  @Override
  public void generateMigrationStatements(@NotNull DdlBuilder builder,
                                          @NotNull DdlBuilder addKeyBuilder,
                                          @NotNull DdlBuilder dropKeyBuilder,
                                          @Nullable DatabaseDialect dialect) {
    DbTableElement table = getValue();
    List<DbTableElement> tables = Collections.singletonList(table);
    if (dialect != null) {
      DialectUtils.getCreateTableSQL(builder, tables, false, true, dialect).newStatement();
      DialectUtils.createConstraints(addKeyBuilder, table, tables, true, dialect);
      addKeyBuilder.newStatement();
    }
    else {
      DatabaseDialect ownDialect = DbImplUtil.getDatabaseDialect(table);
      for (DatabaseForeignKeyInfo key : table.getForeignKeys()) {
        ownDialect.sqlDropForeignKey(dropKeyBuilder, key.getName(), table).newStatement();
      }
      DialectUtils.getTableDropSQL(builder, table, false, false, false, "", false).newStatement();
    }
  }
}
