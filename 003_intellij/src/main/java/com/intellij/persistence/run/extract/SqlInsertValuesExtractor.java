/*
 * Writes result rows as SQL INSERT statements through a DdlBuilder that appends to the caller's
 * StringBuilder. When no target table is known, appendHeader emits a CREATE TABLE for a
 * placeholder MY_TABLE using the dialect's type names, and the inserts target that same name. When
 * a table is known, the inserts use its qualified reference and no header is written. A flag can
 * drop the column list from each INSERT.
 */
package com.intellij.persistence.run.extract;

import com.intellij.persistence.database.DatabaseTableLongInfo;
import com.intellij.persistence.database.DdlBuilder;
import com.intellij.persistence.database.console.ExternalObjectConverter;
import com.intellij.persistence.database.dialects.DatabaseDialect;
import com.intellij.persistence.run.TabularDataHandler;

import java.util.Collection;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class SqlInsertValuesExtractor extends SqlValuesExtractor {
  /**
   * Defaults to false, so each INSERT names its columns unless told otherwise.
   */
  private boolean mySkipColumnNames;

  public SqlInsertValuesExtractor(@NotNull ExternalObjectConverter converter, @Nullable DatabaseTableLongInfo databaseTable) {
    super(converter, databaseTable);
  }

  public void setSkipColumnNames(boolean skipColumnNames) {
    mySkipColumnNames = skipColumnNames;
  }

  @NotNull
  @Override
  public StringBuilder appendHeader(StringBuilder sb, TabularDataHandler.Column[] columns, boolean forceSkipHeader,
                                    boolean appendNewLine, final DatabaseDialect dialect, int... selectedColumns) {
    // The header is written only when no table is known, and its column list covers every column
    // rather than only the selected ones.
    if (myDatabaseTable == null) {
      final DdlBuilder builder = createDdlBuilder(sb, dialect);
      builder.keyword("CREATE").space().keyword("TABLE").space().identifier("MY_TABLE").space().symbol("(").newLine();
      boolean first = true;
      // A comma and a newline go before every column definition except the first.
      for (TabularDataHandler.Column column : columns) {
        if (first) {
          first = false;
        }
        else {
          builder.symbol(",").newLine();
        }
        String typeName = dialect.getTypeName(column);
        builder.space(2).columnRef(column.name).space().type(typeName);
      }
      builder.newLine().symbol(")").symbol(";").newLine();
    }
    return sb;
  }

  @Override
  @NotNull
  public StringBuilder extractValues(@NotNull final StringBuilder sb, @NotNull final TabularDataHandler.Column[] columns,
                                     @NotNull final Collection<TabularDataHandler.Row> rows,
                                     @NotNull final DatabaseDialect dialect, @NotNull final int... selectedColumns) {
    // Uses the same 1-based selection as the base class, where empty means all columns.
    final Set<Integer> selected = getSelected(selectedColumns);
    final DdlBuilder builder = createDdlBuilder(sb, dialect);
    // Writes one statement per row; for example, selection {2} over columns A and B gives "INSERT
    // INTO MY_TABLE (B) VALUES (...)".
    for(TabularDataHandler.Row row : rows) {
      builder.keyword("INSERT").space().keyword("INTO").space();

      if(myDatabaseTable != null) {
        builder.qualifiedRef(myDatabaseTable).space();
      } else {
        builder.identifier("MY_TABLE").space();
      }

      boolean first = true;
      if(!mySkipColumnNames) {
        builder.symbol("(");
        for(TabularDataHandler.Column column : columns) {
          if(!selected.isEmpty() && !selected.contains(column.columnNum + 1))
            continue;

          if(first) first = false;
          else builder.symbol(",").space();

          builder.columnRef(column.name);
        }
        builder.symbol(")").space();
      }

      // The reset is needed because the column-name loop may already have cleared the flag.
      first = true;
      builder.keyword("VALUES").space().symbol("(");
      for (TabularDataHandler.Column column : columns) {
        if (!selected.isEmpty() && !selected.contains(column.columnNum + 1)) {
          continue;
        }

        if (first) {
          first = false;
        }
        else {
          builder.symbol(",").space();
        }
        // The text comes from the base getValueLiteral, so nulls become getNullLiteral's value and
        // character or date columns pass through getStringValue.
        builder.literal(getValueLiteral(row, column, dialect, false));
      }
      builder.symbol(")");
      builder.newStatement();
    }

    // Removes a single trailing newline so the output ends at the last statement; the length check
    // keeps charAt off an empty builder when nothing was written.
    if (sb.length() > 0 && sb.charAt(sb.length() - 1) == '\n' ) {
      sb.setLength(sb.length() - 1);
    }

    return sb;
  }
}
