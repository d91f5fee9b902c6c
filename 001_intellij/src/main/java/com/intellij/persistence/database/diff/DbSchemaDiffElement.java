/*
 * Wraps a schema as one side of a comparison, with its tables as the children. Each call to
 * getChildren builds fresh DbTableDiffElement leaves for the entries that TableType.isTable
 * accepts, and passes this element's settings on to each one. The schema's own definition is
 * empty, so any difference shows up only in its tables. Migration statements come from asking each
 * child in turn, in the order getTables returns them.
 */
package com.intellij.persistence.database.diff;

import com.intellij.ide.diff.DiffElement;
import com.intellij.persistence.database.DdlBuilder;
import com.intellij.persistence.database.DbUtil;
import com.intellij.persistence.database.TableType;
import com.intellij.persistence.database.dialects.DatabaseDialect;
import com.intellij.persistence.database.psi.DbSchemaElement;
import com.intellij.persistence.database.psi.DbTableElement;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A schema as one side of a comparison: its tables are the children, each compared as a whole.
 */
public class DbSchemaDiffElement extends DbDiffElement<DbSchemaElement> {
  public DbSchemaDiffElement(@NotNull DbSchemaElement schema) {
    super(schema);
  }

  @NotNull
  @Override
  public String getPath() {
    // The path is the schema's qualified name, and getPresentablePath prefixes it with the data
    // source name.
    return DbUtil.getQualifiedName(getValue());
  }

  /**
   * "data source: catalog.schema"
   */
  @NotNull
  @Override
  public String getPresentablePath() {
    return getValue().getDataSource().getName() + ": " + getPath();
  }

  @Override
  public boolean isContainer() {
    return true;
  }

  @Override
  public DiffElement[] getChildren() {
    List<DiffElement> children = new ArrayList<DiffElement>();
    for (DbTableElement table : getValue().getTables()) {
      // Entries rejected by TableType.isTable are left out, so they are neither compared nor given
      // migration statements.
      if (!TableType.isTable(table.getTableType())) continue;
      // Passing false makes the child a leaf, so each table is compared by its whole definition
      // rather than column by column.
      DbTableDiffElement child = new DbTableDiffElement(table, false);
      // The child gets the same settings as the schema, so every table is compared the same way.
      child.setSettings(getSettings());
      children.add(child);
    }
    return children.toArray(new DiffElement[children.size()]);
  }

  @NotNull
  @Override
  protected String getDefinition() {
    // An empty string gives the schema nothing of its own to compare, so equal or differing
    // children decide the result.
    return "";
  }

  @Override
  public void generateMigrationStatements(@NotNull DdlBuilder builder,
                                          @NotNull DdlBuilder addKeyBuilder,
                                          @NotNull DdlBuilder dropKeyBuilder,
                                          @Nullable DatabaseDialect dialect) {
    // Because getChildren builds new elements on each call, the statements follow the schema's
    // current table list. The cast holds because every child made above is a DbTableDiffElement.
    for (DiffElement child : getChildren()) {
      ((DbDiffElement)child).generateMigrationStatements(builder, addKeyBuilder, dropKeyBuilder, dialect);
    }
  }
}
