package com.intellij.persistence.database.dialects;

import org.jetbrains.annotations.NotNull;

/**
 * Standard SQL, for data sources whose database isn't known.
 */
public class GenericDialect extends DatabaseDialect {
  public static final GenericDialect INSTANCE = new GenericDialect();

  protected GenericDialect() {
  }

  @NotNull
  @Override
  public String getDisplayName() {
    return "Generic SQL";
  }
}
