/*
 * Base for extractors that write table rows as SQL text. It always starts from a fresh default
 * BaseState rather than a caller's settings, and it keeps the table metadata for subclasses. It
 * writes no header, renders null as the SQL keyword null and quotes strings as SQL literals.
 * Subclasses build their statements with a DdlBuilder bound to a dialect through createDdlBuilder.
 */
package com.intellij.persistence.run.extract;

import com.intellij.persistence.database.DatabaseTableLongInfo;
import com.intellij.persistence.database.DdlBuilder;
import com.intellij.persistence.database.console.ExternalObjectConverter;
import com.intellij.persistence.database.dialects.DatabaseDialect;
import com.intellij.persistence.database.settings.DatabaseSettings;
import com.intellij.persistence.run.TabularDataHandler;

import org.jetbrains.annotations.NotNull;

public abstract class SqlValuesExtractor extends DefaultValuesExtractor<DatabaseSettings.BaseState> {
  protected final DatabaseTableLongInfo myDatabaseTable;

  public SqlValuesExtractor(ExternalObjectConverter converter, DatabaseTableLongInfo databaseTable) {
    // A new BaseState is created for every extractor, so no settings object is shared with other
    // extractors.
    super(new DatabaseSettings.BaseState(), converter);
    myDatabaseTable = databaseTable;
  }

  protected static DdlBuilder createDdlBuilder(StringBuilder sb, DatabaseDialect dialect) {
    return new DdlBuilder(sb).withDialect(dialect);
  }

  public DatabaseTableLongInfo getDatabaseTable() {
    return myDatabaseTable;
  }

  @Override
  @NotNull
  public StringBuilder appendHeader(final StringBuilder buffer,
                                    final TabularDataHandler.Column[] columns,
                                    final boolean forceSkipHeader,
                                    final boolean appendNewLine, DatabaseDialect dialect, final int... selectedColumns) {
    // SQL output has no header, so the buffer is returned unchanged whatever flags or columns are
    // passed.
    return buffer;
  }

  @Override
  @NotNull
  public String getNullLiteral(TabularDataHandler.Column column) {
    return "null";
  }

  /**
   * For example, O'Neil becomes 'O''Neil'; replaceAll takes a regex, but a single quote is not
   * special in one, so it is matched literally.
   */
  @Override
  @NotNull
  public String getStringValue(@NotNull String value) {
    // A single quotation mark within a string literal is represented by two single quotation marks.
    return '\'' + value.replaceAll("'", "''") + '\'';
  }

  @Override
  @NotNull
  public String getFileExtension() {
    return "sql";
  }
}
