/*
 * Maps the COLUMN_TYPE codes from JDBC procedure-column metadata to constants. findByID scans
 * every constant for the code and falls back to UNKNOWN, so an unrecognized code never yields
 * null.
 */
package com.intellij.persistence.database;

import java.sql.DatabaseMetaData;

import org.jetbrains.annotations.NotNull;

/**
 * COLUMN_TYPE of {@link DatabaseMetaData#getProcedureColumns}.
 */
public enum ProcedureParameterType {
  UNKNOWN(DatabaseMetaData.procedureColumnUnknown),
  IN(DatabaseMetaData.procedureColumnIn),
  INOUT(DatabaseMetaData.procedureColumnInOut),
  RESULT(DatabaseMetaData.procedureColumnResult),
  OUT(DatabaseMetaData.procedureColumnOut),
  RETURN(DatabaseMetaData.procedureColumnReturn);

  private final int myId;

  ProcedureParameterType(int id) {
    myId = id;
  }

  public int getId() {
    return myId;
  }

  /**
   * Both kinds describe what the routine gives back rather than an argument passed to it.
   */
  public boolean isReturnOrResult() {
    return this == RETURN || this == RESULT;
  }

  @NotNull
  public static ProcedureParameterType findByID(int id) {
    for (ProcedureParameterType type : values()) {
      if (type.myId == id) return type;
    }
    return UNKNOWN;
  }
}
