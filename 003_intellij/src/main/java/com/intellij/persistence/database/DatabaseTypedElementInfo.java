package com.intellij.persistence.database;

import org.jetbrains.annotations.NotNull;

/**
 * A column or parameter: a name with an SQL type.
 */
public interface DatabaseTypedElementInfo {
  String getName();

  @NotNull
  String getSqlType();

  /** @return one of {@link java.sql.Types} */
  int getJdbcType();

  int getLength();

  int getPrecision();

  boolean isNullable();

  String getDefault();
}
