package com.intellij.persistence.run.extract;

import com.intellij.openapi.util.text.StringUtil;
import com.intellij.persistence.database.console.ExternalObjectConverter;
import com.intellij.persistence.database.settings.DatabaseSettings;
import com.intellij.persistence.run.TabularDataHandler;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Values separated by a separator, one row per line. String values, and any value holding a
 * separator, a quote or a line break, go between quotes, with a closing quote inside the value
 * doubled, so "a""b" reads back as a"b. Column names are quoted only when they need it.
 */
public abstract class SeparatedValuesExtractor<T extends DatabaseSettings.StdState> extends DefaultValuesExtractor<T> {
  public SeparatedValuesExtractor(@NotNull T state, @NotNull ExternalObjectConverter converter) {
    super(state, converter);
  }

  public String getOpeningQuote() {
    return "\"";
  }

  public String getClosingQuote() {
    return "\"";
  }

  @Override
  protected boolean isStringLiteral(@NotNull String value, @Nullable TabularDataHandler.Column column) {
    return super.isStringLiteral(value, column) || needsQuotes(value);
  }

  @NotNull
  @Override
  public String getStringValue(@NotNull String value) {
    String closingQuote = StringUtil.notNullize(getClosingQuote());
    String escaped = closingQuote.isEmpty() ? value : value.replace(closingQuote, closingQuote + closingQuote);
    return StringUtil.notNullize(getOpeningQuote()) + escaped + closingQuote;
  }

  @Override
  public String getColumnName(TabularDataHandler.Column column) {
    String name = StringUtil.notNullize(column.name);
    return needsQuotes(name) ? getStringValue(name) : name;
  }

  private boolean needsQuotes(String value) {
    return value.indexOf('\n') >= 0 || value.indexOf('\r') >= 0 ||
           contains(value, getValueSeparator()) || contains(value, getClosingQuote());
  }

  private static boolean contains(String text, String part) {
    return !StringUtil.isEmpty(part) && text.contains(part);
  }

  /**
   * Turns a setting value into the escaped text the settings keep (a tab becomes backslash t).
   */
  protected String escapeStringValue(String value) {
    return StringUtil.escapeStringCharacters(StringUtil.notNullize(value));
  }
}
