/*
 * Writes table values as comma-separated text with a csv file extension. Any string set through
 * setSpaceAfterComma is appended after each comma when the value separator is built.
 */
package com.intellij.persistence.run.extract;

import com.intellij.persistence.database.console.ExternalObjectConverter;

import org.jetbrains.annotations.NotNull;

public class CommaSeparatedExtractor extends SeparatedValuesExtractor {
  private String mySpaceAfterComma;

  public CommaSeparatedExtractor(ExternalObjectConverter converter) {
    super(converter);
  }

  @Override
  public String getValueSeparator() {
    // Until padding is set, the separator is a bare comma. A padding of one space gives ", "
    // instead.
    if (mySpaceAfterComma != null) {
      return ","+mySpaceAfterComma;
    }
    return ",";
  }

  @NotNull
  @Override
  public String getFileExtension() {
    return "csv";
  }

  public void setSpaceAfterComma(String spaceAfterComma) {
    mySpaceAfterComma = spaceAfterComma;
  }
}
