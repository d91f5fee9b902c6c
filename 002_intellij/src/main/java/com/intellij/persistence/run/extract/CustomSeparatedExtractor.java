/*
 * Holds a user-configurable text export format, with each setting exposed as a getter and setter
 * pair. The settings are the opening and closing quotes, the value and line separators, a per-line
 * prefix and suffix, and a flag that forces every value to be quoted. Quoting decisions go through
 * isStringLiteral, which the flag can override before the inherited type check runs. The static
 * copy method moves the whole configuration between any two implementations of the settings
 * interface, and copyFrom applies it to this instance.
 */
package com.intellij.persistence.run.extract;

import com.intellij.persistence.database.console.ExternalObjectConverter;
import com.intellij.persistence.run.TabularDataHandler;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class CustomSeparatedExtractor extends SeparatedValuesExtractor implements CustomSeparatedExtractorInterface {
  /**
   * The defaults give double-quoted, comma-separated rows that end with a newline and have no line
   * prefix or suffix.
   */
  private String myOpeningQuote = "\"";
  private String myClosingQuote = "\"";
  private String myLineSeparator = "\n";
  private String mySeparator = ",";
  private String myLinePrefix = "";
  private String myLineSuffix = "";
  /**
   * Off by default, so only values the inherited check treats as strings get quoted.
   */
  private boolean myAlwaysQuote = false;

  public CustomSeparatedExtractor(ExternalObjectConverter converter) {
    super(converter);
  }

  @Override
  public String getOpeningQuote() {
    return myOpeningQuote;
  }

  @Override
  public void setOpeningQuote(String openingQuote) {
    myOpeningQuote = openingQuote;
  }

  @Override
  public String getClosingQuote() {
    return myClosingQuote;
  }

  @Override
  public void setClosingQuote(String closingQuote) {
    myClosingQuote = closingQuote;
  }

  @Override
  public String getLineSeparator() {
    return myLineSeparator;
  }

  @Override
  public void setLineSeparator(String lineSeparator) {
    myLineSeparator = lineSeparator;
  }

  public String getValueSeparator() {
    return mySeparator;
  }

  @Override
  public void setValueSeparator(String separator) {
    mySeparator = separator;
  }

  @NotNull
  @Override
  public String getLinePrefix() {
    return myLinePrefix;
  }

  @Override
  public void setLinePrefix(String linePrefix) {
    myLinePrefix = linePrefix;
  }

  @NotNull
  @Override
  public String getLineSuffix() {
    return myLineSuffix;
  }

  @Override
  public void setLineSuffix(String lineSuffix) {
    myLineSuffix = lineSuffix;
  }

  @Override
  public boolean isAlwaysQuote() {
    return myAlwaysQuote;
  }

  @Override
  public void setAlwaysQuote(boolean alwaysQuote) {
    myAlwaysQuote = alwaysQuote;
  }

  @Override
  protected boolean isStringLiteral(@NotNull String literal, @Nullable TabularDataHandler.Column column) {
    // With always-quote set, every literal counts as a string, even when no column is given.
    // Otherwise the inherited type-based check decides.
    return myAlwaysQuote || super.isStringLiteral(literal, column);
  }

  @NotNull
  @Override
  public String getFileExtension() {
    // Custom formats have no fixed file type, so output is saved as plain text.
    return "txt";
  }

  @Override
  public void copyFrom(CustomSeparatedExtractorInterface from) {
    copy(from, this);
  }

  /**
   * Copies each property the interface exposes, one setter per getter. Afterwards the target
   * formats output as the source does, as far as these properties control it. The row-number and
   * header flags come first, then the separators, quotes, quoting flag and line decoration.
   */
  public static void copy(CustomSeparatedExtractorInterface from, CustomSeparatedExtractorInterface to) {
    to.setIncludeRowNumbers(from.isIncludeRowNumbers());
    to.setIncludeColumnNames(from.isIncludeColumnNames());
    to.setValueSeparator(from.getValueSeparator());
    to.setLineSeparator(from.getLineSeparator());
    to.setOpeningQuote(from.getOpeningQuote());
    to.setClosingQuote(from.getClosingQuote());
    to.setAlwaysQuote(from.isAlwaysQuote());
    to.setLinePrefix(from.getLinePrefix());
    to.setLineSuffix(from.getLineSuffix());
  }
}
