/*
 * Specializes the separated-values extractor to put a tab between values and to suggest the txt
 * extension for exported files.
 */
package com.intellij.persistence.run.extract;

import com.intellij.persistence.database.console.ExternalObjectConverter;

import org.jetbrains.annotations.NotNull;

public class TabSeparatedExtractor extends SeparatedValuesExtractor {

  public TabSeparatedExtractor(ExternalObjectConverter converter) {
    super(converter);
  }

  @Override
  public String getValueSeparator() {
    return "\t";
  }

  @NotNull
  @Override
  public String getFileExtension() {
    return "txt";
  }
}
