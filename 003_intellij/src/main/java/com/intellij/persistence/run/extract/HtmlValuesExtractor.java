package com.intellij.persistence.run.extract;

import com.intellij.openapi.util.text.StringUtil;
import com.intellij.persistence.database.console.ExternalObjectConverter;
import com.intellij.persistence.database.dialects.DatabaseDialect;
import com.intellij.persistence.database.settings.DatabaseSettings;
import com.intellij.persistence.run.TabularDataHandler;

import java.util.Collection;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Writes rows as an HTML table: a header row of th cells when column names are on, then one tr
 * per row with one td per value. Every value is escaped for HTML.
 */
public class HtmlValuesExtractor extends DefaultValuesExtractor<DatabaseSettings.StdState> {
  private static final String STYLE_HEADER =
    "<style type=\"text/css\">table {border-collapse: collapse;} " +
    "th, td {border: 1px solid #c0c0c0; padding: 1px 4px;} th {font-weight: bold;}</style>";

  private boolean myDisplayMode;

  public HtmlValuesExtractor(@NotNull ExternalObjectConverter converter) {
    this(new DatabaseSettings.StdState(), converter);
  }

  public HtmlValuesExtractor(@NotNull DatabaseSettings.StdState state, @NotNull ExternalObjectConverter converter) {
    super(state, converter);
  }

  /**
   * In display mode values are written as the grid shows them, e.g. a LOB with its length.
   */
  public void setDisplayMode(boolean displayMode) {
    myDisplayMode = displayMode;
  }

  public boolean isDisplayMode() {
    return myDisplayMode;
  }

  /**
   * Puts the table style in front of the text.
   */
  public static StringBuilder insertStyleHeader(StringBuilder sb) {
    return sb.insert(0, STYLE_HEADER);
  }

  @Override
  public String getValueSeparator() {
    return "";
  }

  @NotNull
  @Override
  public String getLinePrefix() {
    return "<tr>";
  }

  @NotNull
  @Override
  public String getLineSuffix() {
    return "</tr>";
  }

  @NotNull
  @Override
  public String getValuePrefix() {
    return "<td>";
  }

  @NotNull
  @Override
  public String getValueSuffix() {
    return "</td>";
  }

  @NotNull
  @Override
  public String getValueLiteral(@NotNull TabularDataHandler.Row row, @NotNull TabularDataHandler.Column column,
                                @NotNull DatabaseDialect dialect, boolean singleValue) {
    if (!myDisplayMode) return super.getValueLiteral(row, column, dialect, singleValue);
    String value = getConverter().getValueLiteral(row, column, dialect, true);
    return value == null ? getNullLiteral(column) : getValueLiteral(value, column);
  }

  @Override
  public String getValueLiteral(@NotNull String value, @Nullable TabularDataHandler.Column column) {
    return escape(value);
  }

  @NotNull
  @Override
  public String getNullLiteral(TabularDataHandler.Column column) {
    return myDisplayMode ? "<i>&lt;null&gt;</i>" : "NULL";
  }

  @NotNull
  @Override
  public StringBuilder appendHeader(StringBuilder sb, TabularDataHandler.Column[] columns, boolean forceSkipHeader,
                                    boolean appendNewLine, DatabaseDialect dialect, int... selectedColumns) {
    sb.append("<table border=\"1\" style=\"border-collapse:collapse\">\n");
    if (isIncludeColumnNames() && !forceSkipHeader) {
      Set<Integer> selected = getSelected(selectedColumns);
      sb.append(getLinePrefix());
      if (isIncludeRowNumbers()) sb.append("<th>#</th>");
      for (TabularDataHandler.Column column : columns) {
        if (!selected.isEmpty() && !selected.contains(column.columnNum + 1)) continue;
        sb.append("<th>").append(escape(getColumnName(column))).append("</th>");
      }
      sb.append(getLineSuffix());
      if (appendNewLine) sb.append(getLineSeparator());
    }
    return sb;
  }

  @NotNull
  @Override
  public StringBuilder appendFooter(StringBuilder sb) {
    return sb.append("\n</table>");
  }

  @NotNull
  @Override
  public String getFileExtension() {
    return "html";
  }

  private static String escape(String value) {
    return StringUtil.escapeXml(value).replace("\n", "<br>");
  }

  /**
   * Columns as rows: one tr per column, its name in a th cell and then its value in each row.
   */
  public static class Transposed extends HtmlValuesExtractor {
    public Transposed(@NotNull ExternalObjectConverter converter) {
      super(converter);
    }

    @NotNull
    @Override
    public StringBuilder appendHeader(StringBuilder sb, TabularDataHandler.Column[] columns, boolean forceSkipHeader,
                                      boolean appendNewLine, DatabaseDialect dialect, int... selectedColumns) {
      return sb.append("<table border=\"1\" style=\"border-collapse:collapse\">\n");
    }

    @NotNull
    @Override
    public StringBuilder extractValues(@NotNull StringBuilder sb, @NotNull TabularDataHandler.Column[] columns,
                                       @NotNull Collection<TabularDataHandler.Row> rows, @NotNull DatabaseDialect dialect,
                                       @NotNull int... selectedColumns) {
      Set<Integer> selected = getSelected(selectedColumns);
      boolean first = true;
      if (isIncludeRowNumbers()) {
        sb.append(getLinePrefix()).append("<th>#</th>");
        for (TabularDataHandler.Row row : rows) {
          sb.append(getValuePrefix()).append(row.rowNum).append(getValueSuffix());
        }
        sb.append(getLineSuffix());
        first = false;
      }
      for (TabularDataHandler.Column column : columns) {
        if (!selected.isEmpty() && !selected.contains(column.columnNum + 1)) continue;
        if (!first) sb.append(getLineSeparator());
        first = false;
        sb.append(getLinePrefix());
        if (isIncludeColumnNames()) sb.append("<th>").append(escape(getColumnName(column))).append("</th>");
        for (TabularDataHandler.Row row : rows) {
          sb.append(getValuePrefix()).append(getValueLiteral(row, column, dialect, false)).append(getValueSuffix());
        }
        sb.append(getLineSuffix());
      }
      return sb;
    }
  }
}
