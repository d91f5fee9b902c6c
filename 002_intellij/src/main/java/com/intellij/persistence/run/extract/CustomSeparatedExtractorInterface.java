package com.intellij.persistence.run.extract;

/**
 * Describes the settings of a configurable separated-values export. These are the header and
 * row-number flags, the value and line separators, the line prefix and suffix, the opening and
 * closing quotes, and an always-quote flag. It also includes copyFrom, which takes all of them
 * from another instance.
 */
public interface CustomSeparatedExtractorInterface {
  boolean isIncludeColumnNames();

  boolean isIncludeRowNumbers();

  String getValueSeparator();

  String getLineSeparator();

  String getLinePrefix();

  String getLineSuffix();

  String getOpeningQuote();

  String getClosingQuote();

  void setIncludeColumnNames(boolean includeHeader);

  void setIncludeRowNumbers(boolean includeRowNumbers);

  void setLineSeparator(String lineSeparator);

  void setValueSeparator(String separator);

  void setOpeningQuote(String quote);

  void setClosingQuote(String quote);

  void setAlwaysQuote(boolean alwaysQuote);

  void setLinePrefix(String separator);

  void setLineSuffix(String separator);

  boolean isAlwaysQuote();

  void copyFrom(CustomSeparatedExtractorInterface from);
}
