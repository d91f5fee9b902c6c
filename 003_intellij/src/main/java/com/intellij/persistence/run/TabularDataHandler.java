package com.intellij.persistence.run;

import com.intellij.persistence.database.console.ExternalObjectConverter;
import com.intellij.persistence.database.dialects.DatabaseDialect;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Objects;

import org.jetbrains.annotations.NotNull;

/**
 * Receives one result set: beforeSetColumns, then setColumns, then rows in batches, then the total.
 * Errors of the load go to handleError.
 */
public interface TabularDataHandler {

  /**
   * Returns false when this handler does not take the result set of the given index.
   */
  boolean beforeSetColumns(int resultSetIndex);

  void setColumns(String queryText, Column[] columns, int firstRowNum);

  void addRows(List<Row> rows);

  void afterLastRowAdded(int total);

  /**
   * Rows wanted per page; 0 or less means all rows.
   */
  int getPageSize();

  void handleError(@NotNull Throwable error, Object source);

  /**
   * One column of a result set. columnNum is its 0-based index into Row.values. Columns are equal
   * when all their fields are, so the same column of a reloaded result keeps its view settings.
   */
  class Column implements Serializable {
    public final int columnNum;
    public final String name;
    public final int type;
    public final String typeName;
    public final String clazz;
    public final int precision;
    public final int scale;
    public final String catalog;
    public final String schema;
    public final String table;

    public Column(int columnNum, String name, int type, String typeName, String clazz) {
      this(columnNum, name, type, typeName, clazz, -1, -1, null, null, null);
    }

    public Column(int columnNum, String name, int type, String typeName, String clazz,
                  int precision, int scale, String catalog, String schema, String table) {
      this.columnNum = columnNum;
      this.name = name;
      this.type = type;
      this.typeName = typeName;
      this.clazz = clazz;
      this.precision = precision;
      this.scale = scale;
      this.catalog = catalog;
      this.schema = schema;
      this.table = table;
    }

    public int getJdbcType() {
      return type;
    }

    /**
     * A result set's columns do not tell whether they take NULL, so every column counts as nullable.
     */
    public boolean isNullable() {
      return true;
    }

    @Override
    public boolean equals(Object o) {
      if (this == o) return true;
      if (o == null || getClass() != o.getClass()) return false;
      Column c = (Column)o;
      return columnNum == c.columnNum && type == c.type && precision == c.precision && scale == c.scale &&
             Objects.equals(name, c.name) && Objects.equals(typeName, c.typeName) && Objects.equals(clazz, c.clazz) &&
             Objects.equals(catalog, c.catalog) && Objects.equals(schema, c.schema) && Objects.equals(table, c.table);
    }

    @Override
    public int hashCode() {
      return Objects.hash(columnNum, name, type, typeName, clazz);
    }

    @Override
    public String toString() {
      return name;
    }
  }

  /**
   * One row: its 1-based number in the result and one value per column.
   */
  class Row implements Serializable {
    public final int rowNum;
    public final Object[] values;

    public Row(int rowNum, Object[] values) {
      this.rowNum = rowNum;
      this.values = values;
    }

    @Override
    public String toString() {
      return rowNum + ": " + Arrays.toString(values);
    }
  }

  /**
   * Writes columns and rows as text in one format.
   */
  interface ValuesExtractor {
    ExternalObjectConverter getConverter();

    @NotNull
    StringBuilder appendHeader(StringBuilder sb, Column[] columns, boolean forceSkipHeader, boolean appendNewLine,
                               DatabaseDialect dialect, int... selectedColumns);

    @NotNull
    StringBuilder extractValues(@NotNull StringBuilder sb, @NotNull Column[] columns, @NotNull Collection<Row> rows,
                                @NotNull DatabaseDialect dialect, @NotNull int... selectedColumns);

    @NotNull
    StringBuilder appendFooter(StringBuilder sb);

    @NotNull
    String getFileExtension();
  }

  /**
   * Takes every result set and ignores what it is given.
   */
  class Adapter implements TabularDataHandler {
    public boolean beforeSetColumns(int resultSetIndex) {
      return true;
    }

    public void setColumns(String queryText, Column[] columns, int firstRowNum) {
    }

    public void addRows(List<Row> rows) {
    }

    public void afterLastRowAdded(int total) {
    }

    public int getPageSize() {
      return 0;
    }

    public void handleError(@NotNull Throwable error, Object source) {
    }
  }
}
