/*
 * Renders rows as an XML document. appendHeader writes the XML declaration and opens the data
 * element, each row is wrapped in row tags, and each value becomes an element named after its
 * column; appendFooter closes data. Row numbers and the column-name line are turned off because
 * column names already appear as tag names. Values are XML-escaped, and column names are rewritten
 * into valid tag names.
 */
package com.intellij.persistence.run.extract;

import com.intellij.openapi.util.text.StringUtil;
import com.intellij.persistence.database.console.ExternalObjectConverter;
import com.intellij.persistence.database.dialects.DatabaseDialect;
import com.intellij.persistence.database.settings.DatabaseSettings;
import com.intellij.persistence.run.TabularDataHandler;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class XmlValuesExtractor extends DefaultValuesExtractor<DatabaseSettings.BaseState> {

  public XmlValuesExtractor(DatabaseSettings.BaseState state, ExternalObjectConverter converter) {
    super(state, converter);
  }

  @Override
  public boolean isIncludeRowNumbers() {
    return false;
  }

  @Override
  public boolean isIncludeColumnNames() {
    return false;
  }

  @NotNull
  @Override
  public String getLinePrefix() {
    return " <row>\n";
  }

  @NotNull
  @Override
  public String getLineSuffix() {
    return " </row>";
  }

  @Override
  public String getLineSeparator() {
    return "\n";
  }

  @NotNull
  @Override
  public String getValuePrefix() {
    return "  ";
  }

  @NotNull
  @Override
  public String getValueSuffix() {
    return "\n";
  }

  @Override
  public String getValueSeparator() {
    // No separator is needed because getValueSuffix already ends each value with a newline.
    return "";
  }

  @NotNull
  @Override
  public String getNullLiteral(TabularDataHandler.Column column) {
    // A null becomes an empty element such as <id></id>, so in the output it looks the same as an
    // empty string.
    return getValueLiteral("", column);
  }

  @NotNull
  @Override
  public StringBuilder appendHeader(StringBuilder buffer,
                                    TabularDataHandler.Column[] columns,
                                    boolean forceSkipHeader, final boolean appendNewLine, DatabaseDialect dialect, int... selectedColumns) {
    // All parameters are ignored, so the declaration and the opening data tag are written even
    // when forceSkipHeader is true.
    return buffer.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n")
      .append("<data>\n");
  }

  @Override
  public String getColumnName(TabularDataHandler.Column column) {
    return escapeXmlTagName(column.name);
  }

  @NotNull
  @Override
  public StringBuilder appendFooter(StringBuilder buffer) {
    buffer.append("\n</data>");
    return buffer;
  }

  @Override
  public String getValueLiteral(@NotNull String value, @Nullable TabularDataHandler.Column column) {
    // Without a column there is no tag name, so the value is dropped entirely and not written as
    // bare text.
    if (column == null) return "";
    final String columnName = getColumnName(column);
    value = StringUtil.escapeXml(value);
    return '<' + columnName + '>' + value + "</" + columnName + '>';
  }

  @NotNull
  @Override
  public String getFileExtension() {
    return "xml";
  }

  // Replaces every non-alphanumeric character with '_' and makes sure the name starts with a letter or '_'
  private static String escapeXmlTagName(String beanName) {
    final StringBuilder buffer = new StringBuilder(beanName);
    final int length = buffer.length();

    for (int i = 0; i < length; i++) {
      final char c = buffer.charAt(i);
      if (!Character.isLetterOrDigit(c)) {
        buffer.setCharAt(i, '_');
      }
    }

    // For example, "1st col" becomes "1st_col" in the loop and then "_1st_col" here; an empty name
    // becomes "_".
    final char firstChar = buffer.length() == 0 ? 0 : buffer.charAt(0);
    if (firstChar == 0 || firstChar != '_' && !Character.isLetter(firstChar)) {
      buffer.insert(0, '_');
    }

    return buffer.toString();
  }
}
