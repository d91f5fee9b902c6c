/*
 * Describes one parameter of a loaded routine, adding the owning routine, its parameter kind and
 * its ordinal position to the shared field data. The position starts unknown and is set through
 * setIndex. compareTo orders by that position alone, so sorting a prototype's parameters puts them
 * in ordinal order.
 */
package com.intellij.javaee.dataSource;

import com.intellij.persistence.database.DatabaseParameterInfo;
import com.intellij.persistence.database.ProcedureParameterType;

import org.jetbrains.annotations.NotNull;

/**
 * A parameter, returned value or result column of a loaded routine; parameters sort by position.
 */
public class DatabaseParameter extends DatabaseFieldBase implements DatabaseParameterInfo, Comparable<DatabaseParameter> {
  private final DatabaseProcedure myProcedure;
  private ProcedureParameterType myParameterType;
  /**
   * -1 marks an unknown position; because compareTo uses plain integer order, such parameters sort
   * before every non-negative position.
   */
  private int myIndex = -1;

  public DatabaseParameter(ProcedureParameterType parameterType,
                           String name,
                           String sqlType,
                           int jdbcType,
                           int length,
                           int precision,
                           boolean nullable,
                           DatabaseProcedure procedure) {
    super(name, sqlType, jdbcType, length, precision, nullable);
    myParameterType = parameterType;
    myProcedure = procedure;
  }

  public DatabaseProcedure getProcedure() {
    return myProcedure;
  }

  @NotNull
  public ProcedureParameterType getParameterType() {
    return myParameterType;
  }

  public void setParameterType(ProcedureParameterType parameterType) {
    myParameterType = parameterType;
  }

  public int getIndex() {
    return myIndex;
  }

  public void setIndex(int index) {
    myIndex = index;
  }

  public int compareTo(@NotNull DatabaseParameter o) {
    return Integer.compare(myIndex, o.myIndex);
  }
}
