/*
 * Maps the PROCEDURE_TYPE code from JDBC procedure metadata to a constant. findByID returns
 * UNKNOWN for any code that no constant carries.
 */
package com.intellij.persistence.database;

import java.sql.DatabaseMetaData;

import org.jetbrains.annotations.NotNull;

/**
 * PROCEDURE_TYPE of {@link DatabaseMetaData#getProcedures}.
 */
public enum ProcedureType {
  UNKNOWN(DatabaseMetaData.procedureResultUnknown),
  NO_RESULT(DatabaseMetaData.procedureNoResult),
  HAS_RESULT(DatabaseMetaData.procedureReturnsResult);

  private final int myId;

  ProcedureType(int id) {
    myId = id;
  }

  public int getId() {
    return myId;
  }

  /**
   * Only HAS_RESULT counts, so UNKNOWN is treated as returning nothing.
   */
  public boolean hasResult() {
    return this == HAS_RESULT;
  }

  @NotNull
  public static ProcedureType findByID(int id) {
    for (ProcedureType type : values()) {
      if (type.myId == id) return type;
    }
    return UNKNOWN;
  }
}
