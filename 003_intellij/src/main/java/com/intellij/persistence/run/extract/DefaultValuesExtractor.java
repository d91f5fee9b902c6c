/*
 * Formats tabular query results as plain text, with rows joined by a newline, values joined by a
 * space and NULL for missing values. Subclasses change the format by overriding the hooks for
 * prefixes, suffixes, separators, string formatting, the null literal and column names.
 * appendHeader writes an optional line of column names and extractValues writes one line per row.
 * Both take 1-based selected column numbers, and an empty array means every column. The
 * column-name and row-number flags live in the shared settings state and take effect only when
 * that state is a StdState.
 */
package com.intellij.persistence.run.extract;

import com.intellij.javaee.dataSource.SQLUtil;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.persistence.database.console.ExternalObjectConverter;
import com.intellij.persistence.database.dialects.DatabaseDialect;
import com.intellij.persistence.database.settings.DatabaseSettings;
import com.intellij.persistence.run.TabularDataHandler;
import com.intellij.util.Function;
import com.intellij.util.Processor;
import com.intellij.util.containers.ContainerUtil;

import java.sql.Types;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class DefaultValuesExtractor<T extends DatabaseSettings.BaseState> implements TabularDataHandler.ValuesExtractor {
  private final ExternalObjectConverter myConverter;

  /**
   * Kept by reference, so the setters below write straight into the settings object the caller
   * passed in.
   */
  protected final T myState;

  public DefaultValuesExtractor(@NotNull final T state, @NotNull ExternalObjectConverter converter) {
    myConverter = converter;
    myState = state;
  }

  @Override
  public ExternalObjectConverter getConverter() {
    return myConverter;
  }

  public T getState() {
    return myState;
  }

  /**
   * Returns false for any state that is not a StdState, so such settings never produce a header
   * line.
   */
  public boolean isIncludeColumnNames() {
    DatabaseSettings.BaseState baseState = getState();
    return baseState instanceof DatabaseSettings.StdState && ((DatabaseSettings.StdState)baseState).columnNames;
  }

  /**
   * Has no effect when the state is not a StdState; the same holds for setIncludeRowNumbers.
   */
  public void setIncludeColumnNames(boolean columnNames) {
    DatabaseSettings.BaseState baseState = getState();
    if(baseState instanceof DatabaseSettings.StdState)
      ((DatabaseSettings.StdState)baseState).columnNames = columnNames;
  }

  public void setIncludeRowNumbers(boolean rowNumbers) {
    DatabaseSettings.BaseState baseState = getState();
    if(baseState instanceof DatabaseSettings.StdState)
      ((DatabaseSettings.StdState)baseState).rowNumber = rowNumbers;
  }

  public boolean isIncludeRowNumbers() {
    DatabaseSettings.BaseState baseState = getState();
    return baseState instanceof DatabaseSettings.StdState && ((DatabaseSettings.StdState) baseState).rowNumber;
  }

  public String getValueSeparator() {
    return " ";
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

  @Override
  @NotNull
  public StringBuilder extractValues(@NotNull final StringBuilder sb, @NotNull final TabularDataHandler.Column[] columns,
                                     @NotNull final Collection<TabularDataHandler.Row> rows,
                                     @NotNull final DatabaseDialect dialect, @NotNull final int... selectedColumns) {

    // Converting the selection to a set gives a constant-time membership check for every cell.
    final Set<Integer> selected = getSelected(selectedColumns);

    ContainerUtil.process(rows, new Processor<TabularDataHandler.Row>() {
      // The separator goes before every row except the first, so the output never ends with a line
      // separator.
      boolean first = true;
      @Override
      public boolean process(@NotNull final TabularDataHandler.Row row) {
        if (!first) {
          sb.append(getLineSeparator());
        } else {
          first = false;
        }

        sb.append(getLinePrefix());
        // The row number goes through getValueLiteral with a null column, so isStringLiteral
        // returns false and it is never formatted as a string; for example, rowNum 3 gives "3"
        // followed by a value separator.
        if(isIncludeRowNumbers())
          sb.append(getValuePrefix()).append(getValueLiteral(String.valueOf(row.rowNum), null)).append(getValueSuffix())
            .append(getValueSeparator());

        // A new Processor is created for each row, so this inner first flag resets per line and
        // shadows the outer one.
        ContainerUtil.process(columns, new Processor<TabularDataHandler.Column>() {
          boolean first = true;
          @Override
          public boolean process(@NotNull final TabularDataHandler.Column column) {
            // selected column numbers are 1-based; an empty selection means all columns
            int colNumber = column.columnNum + 1;
            if(!selected.isEmpty() && !selected.contains(colNumber))
              return true;
            
            if(!first) sb.append(getValueSeparator());
            else first = false;

            // Passing false sends non-null values through string formatting when the column type
            // calls for it.
            String value = getValueLiteral(row, column, dialect, false);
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

  @NotNull
  public String getValueLiteral(@NotNull TabularDataHandler.Row row, @NotNull TabularDataHandler.Column column,
                                @NotNull DatabaseDialect dialect, boolean singleValue) {
    // The converter is always asked with false; this method's own singleValue argument only
    // decides whether the raw text skips getValueLiteral(String, Column).
    String value = myConverter.getValueLiteral(row, column, dialect, false);
    if(value==null) {
      return getNullLiteral(column);
    } else {
      return singleValue ? value : getValueLiteral(value, column);
    }
  }

  /**
   * With a null column the value is returned unchanged.
   */
  public String getValueLiteral(@NotNull String value, @Nullable TabularDataHandler.Column column) {
    return isStringLiteral(value, column) ? getStringValue(value) : value;
  }

  protected boolean isStringLiteral(@NotNull String value, @Nullable TabularDataHandler.Column column) {
    if(column==null)
      return false;
    int jdbcType = guessJdbcType(column);
    // Character, date/time and CLOB types count as strings, while numeric, boolean and all other
    // types are written as the converter returned them.
    return jdbcType == Types.CHAR || jdbcType == Types.VARCHAR || jdbcType == Types.LONGVARCHAR
        || jdbcType == Types.TIME || jdbcType == Types.TIMESTAMP || jdbcType == Types.DATE
        || jdbcType == Types.CLOB;
  }

  protected static Set<Integer> getSelected(int[] selectedColumns) {
    Set<Integer> selected = new HashSet<Integer>();
    for(int i : selectedColumns) {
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
  public StringBuilder appendHeader(StringBuilder sb, TabularDataHandler.Column[] columns, boolean forceSkipHeader,
                                    boolean appendNewLine, DatabaseDialect dialect, int... selectedColumns) {
    final Set<Integer> selected = getSelected(selectedColumns);

    if(isIncludeColumnNames() && !forceSkipHeader) {
      // A synthetic column named "#" lets getColumnName overrides format the row-number heading
      // like any other; for example, columns A and B with row numbers give "# A B".
      String number = isIncludeRowNumbers() ? getColumnName(new TabularDataHandler.Column(0, "#", Types.VARCHAR, "", "")) + getValueSeparator() : "";
      // Unselected columns become empty strings, which the join skips along with their separator,
      // so the header lists only the selected columns.
      String headerJoin = StringUtil.join(columns, new Function<TabularDataHandler.Column, String>() {
        @NotNull
        @Override
        public String fun(@NotNull TabularDataHandler.Column column) {
          if(!selected.isEmpty() && !selected.contains(column.columnNum + 1))
            return "";
          return getColumnName(column);
        }
      }, getValueSeparator());

      // No line separator follows unless appendNewLine is set, so the caller controls the break
      // between header and rows.
      sb.append(getLinePrefix()).append(number).append(headerJoin).append(getLineSuffix());
      if(appendNewLine)
        sb.append(getLineSeparator());
    }

    return sb;
  }

  public String getColumnName(TabularDataHandler.Column column) {
    return column.name;
  }

  @NotNull
  @Override
  public String getFileExtension() {
    return "txt";
  }

  @NotNull
  public String getNullLiteral(TabularDataHandler.Column column) {
    // The column is ignored here, but it is passed so that overrides can vary the literal per
    // column.
    return "NULL";
  }

  @NotNull
  public String getStringValue(@NotNull String value) {
    return value;
  }

  /**
   * The declared type wins unless it is OTHER; only then is the type name looked up, and a TINYINT
   * whose value class is java.lang.Boolean becomes BOOLEAN.
   */
  public static int guessJdbcType(@NotNull TabularDataHandler.Column column) {
    if(column.type!= Types.OTHER) return column.type;
    int jdbc = SQLUtil.guessJdbcTypeByName(column.typeName);
    if(jdbc==Types.TINYINT && "java.lang.Boolean".equals(column.clazz)) return Types.BOOLEAN;

    // type name not recognized: fall back to the value class
    if(jdbc== 0 && column.clazz!=null) {
      //noinspection ConstantConditions
      if(column.clazz.equals("java.lang.Boolean")) return Types.BOOLEAN;
      if(column.clazz.equals("java.lang.String")) return Types.VARCHAR;
      if(column.clazz.equals("java.lang.Integer")) return Types.INTEGER;
      if(column.clazz.equals("java.lang.Double")) return Types.DOUBLE;
      if(column.clazz.equals("java.lang.Float")) return Types.FLOAT;
      // endsWith matches a Date class in any package, so java.sql.Date and java.util.Date both map
      // to DATE.
      if(column.clazz.endsWith(".Date")) return Types.DATE;
      if(column.clazz.endsWith(".Time")) return Types.TIME;
      if(column.clazz.endsWith(".Timestamp")) return Types.TIMESTAMP;
    }
    // Otherwise the name lookup's result is returned as it is, including 0, which isStringLiteral
    // treats as a non-string type.
    return jdbc;
  }
}
