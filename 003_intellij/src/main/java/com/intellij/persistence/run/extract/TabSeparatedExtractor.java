/*
 * Exports rows as tab-separated text saved with a txt extension; the separated-values formatting
 * itself is inherited, and the one-argument constructor starts from a new default StdState.
 */
package com.intellij.persistence.run.extract;

import com.intellij.persistence.database.console.ExternalObjectConverter;
import com.intellij.persistence.database.settings.DatabaseSettings;

import org.jetbrains.annotations.NotNull;

public class TabSeparatedExtractor extends SeparatedValuesExtractor<DatabaseSettings.StdState> {
  public TabSeparatedExtractor(ExternalObjectConverter converter) {
    this(new DatabaseSettings.StdState(), converter);
  }

  public TabSeparatedExtractor(DatabaseSettings.StdState state, ExternalObjectConverter converter) {
    super(state, converter);
  }

  public String getValueSeparator() {
    return "\t";
  }

  @NotNull
  public String getFileExtension() {
    return "txt";
  }
}
