/*
 * Turns result-set rows into SQL UPDATE statements, one per row, for a table that has a primary
 * key. Each statement sets the chosen columns to the row's values and finds the row by its
 * primary-key column values in the WHERE clause. Building value literals and dialect-specific
 * syntax is left to the inherited helpers and the DdlBuilder.
 */
package com.intellij.persistence.run.extract;

import com.intellij.openapi.util.text.StringUtil;
import com.intellij.persistence.database.DatabaseTableKeyInfo;
import com.intellij.persistence.database.DatabaseTableLongInfo;
import com.intellij.persistence.database.DdlBuilder;
import com.intellij.persistence.database.console.ExternalObjectConverter;
import com.intellij.persistence.database.dialects.DatabaseDialect;
import com.intellij.persistence.run.TabularDataHandler;

import java.util.Collection;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class SqlUpdateValuesExtractor extends SqlValuesExtractor {
  public SqlUpdateValuesExtractor(ExternalObjectConverter converter, @NotNull DatabaseTableLongInfo databaseTable) {
    super(converter, databaseTable);
  }

  @NotNull
  public StringBuilder extractValues(@NotNull StringBuilder sb,
                                     @NotNull TabularDataHandler.Column[] cols,
                                     @NotNull Collection<TabularDataHandler.Row> rows,
                                     @NotNull DatabaseDialect dialect,
                                     @NotNull int... selectedColumns){
    // Without a primary key no row can be addressed, so nothing is written and the buffer comes
    // back unchanged.
    DatabaseTableKeyInfo key = myDatabaseTable.getPrimaryKey();
    if (key == null) return sb;

    Set<Integer> selected = getSelected(selectedColumns);
    DdlBuilder builder = createDdlBuilder(sb, dialect);
    for (TabularDataHandler.Row row : rows) {
      builder.keyword("UPDATE").space()
        .qualifiedRef(myDatabaseTable).space()
        .keyword("SET").space();
      boolean first = true;
      for (TabularDataHandler.Column column : cols) {
        // Selected numbers are one-based while columnNum is zero-based: selecting 1 and 3 includes
        // the columns numbered 0 and 2, and an empty selection includes every column.
        if (selected.isEmpty() || selected.contains(column.columnNum + 1)) {
          if (first) first = false;
          else builder.symbol(",").space();
          builder.columnRef(column.name).space()
            .symbol("=").space()
            .literal(getValueLiteral(row, column, dialect, false));
        }
      }

      builder.space().keyword("WHERE").space();
      first = true;
      // Key columns that cols does not contain are skipped, and names are matched ignoring case
      // through getColumnByName.
      for (String keyName : key.getColumnNames()) {
        TabularDataHandler.Column column = getColumnByName(keyName, cols);
        if (column != null) {
          if (first) first = false;
          else builder.space().keyword("AND").space();
          builder.columnRef(column.name).space()
                 .symbol("=").space()
                 .literal(getValueLiteral(row, column, dialect, false));
        }
      }

      builder.newStatement();
    }

    // Only one trailing newline is removed, and the check looks at the whole buffer, so text the
    // caller put in sb before this call counts too.
    if (sb.length() > 0 && sb.charAt(sb.length() - 1) == '\n') {
      sb.setLength(sb.length() - 1); // Chomp new line
    }
    return sb;
  }

  @Nullable
  private static TabularDataHandler.Column getColumnByName(String name, TabularDataHandler.Column[] cols) {
    for (TabularDataHandler.Column column : cols) {
      if (StringUtil.equalsIgnoreCase(column.name, name)) {
        return column;
      }
    }
    return null;
  }
}
