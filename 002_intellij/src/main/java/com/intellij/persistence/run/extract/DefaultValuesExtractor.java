/*
 * Turns rows of a result table into plain text, one line per row, with overridable hooks for
 * separators, line and value decoration, null and string literals, and column names. extractValues
 * walks the rows and, inside each row, the columns, skipping any column not in the 1-based
 * selection. Each cell's text comes from the external converter, and string quoting is then
 * applied through isStringLiteral and getStringValue. appendHeader writes the matching column-name
 * line. guessJdbcType maps loosely typed columns to a JDBC type so that string-like columns can
 * still be recognized. The header and row-number flags are shared by both the header and the row
 * output.
 */
package com.intellij.persistence.run.extract;

import com.intellij.javaee.dataSource.SQLUtil;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.persistence.database.console.ExternalObjectConverter;
import com.intellij.persistence.database.dialects.DatabaseDialect;
import com.intellij.persistence.run.TabularDataHandler;
import com.intellij.persistence.run.TabularDataHandler.Column;
import com.intellij.persistence.run.TabularDataHandler.Row;
import com.intellij.util.Function;
import com.intellij.util.Processor;
import com.intellij.util.containers.ContainerUtil;

import java.sql.Types;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class DefaultValuesExtractor implements TabularDataHandler.ValuesExtractor {
  private boolean myIncludeHeader;
  private boolean myIncludeRowNumbers;
  private final ExternalObjectConverter myConverter;

  public DefaultValuesExtractor(@NotNull ExternalObjectConverter converter) {
    myConverter = converter;
  }

  @Override
  public ExternalObjectConverter getConverter() {
    return myConverter;
  }

  public boolean isIncludeColumnNames() {
    return myIncludeHeader;
  }

  public void setIncludeColumnNames(boolean includeHeader) {
    myIncludeHeader = includeHeader;
  }

  public void setIncludeRowNumbers(boolean includeRowNumbers) {
    myIncludeRowNumbers = includeRowNumbers;
  }

  public boolean isIncludeRowNumbers() {
    return myIncludeRowNumbers;
  }

  @NotNull
  public String getValueLiteral(@NotNull Row row, @NotNull Column column, @NotNull DatabaseDialect dialect, boolean singleValue) {
    String value = myConverter.getValueLiteral(row, column, dialect, false);
    // A null from the converter becomes the null literal. A single value is used exactly as the
    // converter gave it, while other values may be wrapped by getStringValue according to the
    // column type.
    String literal = value == null ? getNullLiteral(column) :
                     singleValue ? value : getValueLiteral(value, column);
    assert literal != null;
    return literal;
  }

  public String getValueSeparator() {
    return  " ";
  }

  public String getLineSeparator() {
    return "\n";
  }

  @NotNull
  public String getLinePrefix() {
    return "";
  }

  @NotNull
  public String getLineSuffix() {
    return "";
  }

  @NotNull
  public String getValuePrefix() {
    return "";
  }

  @NotNull
  public String getValueSuffix() {
    return "";
  }

  @NotNull
  @Override
  public StringBuilder extractValues(@NotNull final StringBuilder sb,
                                     @NotNull final Column[] columns,
                                     @NotNull Collection<Row> rows,
                                     @NotNull final DatabaseDialect dialect, @NotNull int...selectedColumns) {
    // An empty selection means every column is written.
    final Set<Integer> selected = getSelected(selectedColumns);

    ContainerUtil.process(rows, new Processor<Row>() {
      boolean first = true;

      @Override
      public boolean process(@NotNull Row ro) {
        // The flag lives in this processor instance, so separators go only between rows, never
        // before the first row or after the last.
        if (!first) {
          sb.append(getLineSeparator());
        } else {
          first = false;
        }

        sb.append(getLinePrefix());

        // The row number is formatted with no column, so the default isStringLiteral leaves it
        // unquoted. It ignores the column selection and is always followed by a value separator.
        if (isIncludeRowNumbers()) {
          sb.append(getValuePrefix()).append(
            getValueLiteral(String.valueOf(ro.rowNum), (Column)null)).append(getValueSuffix()).append(getValueSeparator());
        }

        ContainerUtil.process(columns, new Processor<Column>() {
          boolean first = true;

          @Override
          public boolean process(@NotNull Column column) {
            // Column numbers are 0-based but the selection holds 1-based numbers. For example,
            // selecting 2 keeps the column whose columnNum is 1.
            int colNumber = column.columnNum + 1;
            // Returning true skips this column but keeps the iteration going through the remaining
            // columns.
            if (!selected.isEmpty() && !selected.contains(colNumber)) return true;

            if (!first) {
              sb.append(getValueSeparator());
            } else {
              first = false;
            }

            String value = getValueLiteral(ro, column, dialect, false);

            assert value != null;

            sb.append(getValuePrefix()).append(value).append(getValueSuffix());

            return true;
          }
        });

        sb.append(getLineSuffix());
        return true;
      }
    });
    return sb;
  }

  public String getValueLiteral(@NotNull final String value, @Nullable Column column) {
    return isStringLiteral(value, column) ? getStringValue(value) : value;
  }

  protected boolean isStringLiteral(@NotNull final String value, @Nullable Column column) {
   // Without a column there is no type to check, so the value stays unquoted.
   if (column == null) return false;
   // Character, CLOB and date/time types count as strings. Numbers, booleans and every other type
   // are written bare.
   int type = guessJdbcType(column);
    switch (type) {
      case Types.CHAR:
      case Types.VARCHAR:
      case Types.LONGVARCHAR:
      case Types.TIME:
      case Types.TIMESTAMP:
      case Types.DATE:
      case Types.CLOB: {
        return true;
      }
    }
    return false;
  }

  /**
   * Duplicates collapse, so for {2, 2, 3} the set is {2, 3}.
   */
  protected static Set<Integer> getSelected(int[] selectedColumns) {
    Set<Integer> selected = new HashSet<Integer>();
    for (int i : selectedColumns) {
      selected.add(i);
    }
    return selected;
  }

  @Override
  @NotNull
  public StringBuilder appendFooter(StringBuilder sb) {
    return sb;
  }

  @Override
  @NotNull
  public StringBuilder appendHeader(final StringBuilder sb, final Column[] columns, boolean starSelection, boolean newLine, DatabaseDialect dialect, int... selectedColumns) {
    final Set<Integer> selected = getSelected(selectedColumns);
    // Nothing is written when column names are off or starSelection is set, and the buffer comes
    // back unchanged.
    if (isIncludeColumnNames() && !starSelection) {
      // The row-number column gets the heading "#" and its own separator, so the header lines up
      // with row lines that start with a number.
      String r = isIncludeRowNumbers() ? getColumnName(new Column(0, "#", Types.VARCHAR, "", "")) + getValueSeparator() : "";
      String headerJoin = StringUtil.join(columns, new Function<Column, String>() {
        @NotNull
        @Override
        public String fun(@NotNull Column column) {
          // Unselected columns become empty strings, which the join skips along with their
          // separator, e.g. "a,c" when column 2 is left out.
          return !selected.isEmpty() && !selected.contains(column.columnNum+ 1) ? "" : getColumnName(column);
        }
      }, getValueSeparator());
      sb.append(getLinePrefix());
      sb.append(r);
      sb.append(headerJoin);
      sb.append(getLineSuffix());
      // newLine controls only the trailing line separator. The prefix and suffix are written
      // either way.
      if (newLine) sb.append(getLineSeparator());
    }

    return sb;
  }

  public String getColumnName(Column column) {
    return column.name;
  }

  @NotNull
  @Override
  public String getFileExtension() {
    return "txt";
  }

  @NotNull
  public String getNullLiteral(Column column) {
    // The same NULL text is returned for every column, and the column argument is unused here.
    return "NULL";
  }

  @NotNull
  public String getStringValue(@NotNull String value) {
    // Returns the value unchanged, so string columns carry no quotes unless a subclass overrides
    // this.
    return value;
  }

  // For OTHER columns, guesses the type from the type name and then from the Java class.
  public static int guessJdbcType(@NotNull Column column) {
    // Only OTHER columns are guessed. Any other reported type is returned unchanged.
    if (column.type != Types.OTHER) return column.type;
    int i = SQLUtil.guessJdbcTypeByName(column.typeName);
    // A TINYINT guess whose Java class is Boolean is reported as BOOLEAN instead.
    if (i == Types.TINYINT && "java.lang.Boolean".equals(column.clazz)) return Types.BOOLEAN;
    // A nonzero guess from the type name wins. A zero guess falls through to the class checks,
    // unless there is no class name, in which case the zero is returned.
    if (i != 0 || column.clazz == null) return i;
    if (column.clazz.equals("java.lang.Boolean")) return Types.BOOLEAN;
    if (column.clazz.equals("java.lang.String")) return Types.VARCHAR;
    if (column.clazz.equals("java.lang.Integer")) return Types.INTEGER;
    if (column.clazz.equals("java.lang.Double")) return Types.DOUBLE;
    if (column.clazz.equals("java.lang.Float")) return Types.FLOAT;
    // Suffix checks accept any class named Date, Time or Timestamp, for example both java.sql.Date
    // and java.util.Date.
    if (column.clazz.endsWith(".Date")) return Types.DATE;
    if (column.clazz.endsWith(".Time")) return Types.TIME;
    if (column.clazz.endsWith(".Timestamp")) return Types.TIMESTAMP;
    return i;
  }
}
