package com.intellij.persistence.database;

import org.jetbrains.annotations.NotNull;

/**
 * A parameter, returned value or result column of a routine.
 */
public interface DatabaseParameterInfo extends DatabaseTypedElementInfo {
  @NotNull
  ProcedureParameterType getParameterType();

  /** @return the ordinal position; 0 for a returned value, -1 when unknown */
  int getIndex();
}
