/*
 * Holds what every typed database element shares: name, SQL type text, JDBC type code, length,
 * precision and nullability. The protected constructor fixes all of these, and only the default
 * value can be set later. Columns and routine parameters pass their metadata up through that
 * constructor.
 */
package com.intellij.javaee.dataSource;

import com.intellij.persistence.database.DatabaseTypedElementInfo;

import org.jetbrains.annotations.NotNull;

/**
 * What a column and a routine parameter have in common: a name, an SQL type and its size.
 */
public abstract class DatabaseFieldBase implements DatabaseTypedElementInfo {
  private final String myName;
  private final String mySqlType;
  private final int myJdbcType;
  private final int myLength;
  private final int myPrecision;
  private final boolean myNullable;
  private String myDefault;

  protected DatabaseFieldBase(String name, String sqlType, int jdbcType, int length, int precision, boolean nullable) {
    myName = name;
    // A null SQL type becomes the empty string, so getSqlType keeps its not-null contract and
    // toString never prints "null" for the type.
    mySqlType = sqlType == null ? "" : sqlType;
    myJdbcType = jdbcType;
    myLength = length;
    myPrecision = precision;
    myNullable = nullable;
  }

  public String getName() {
    return myName;
  }

  @NotNull
  public String getSqlType() {
    return mySqlType;
  }

  public int getJdbcType() {
    return myJdbcType;
  }

  public int getLength() {
    return myLength;
  }

  public int getPrecision() {
    return myPrecision;
  }

  public boolean isNullable() {
    return myNullable;
  }

  public String getDefault() {
    return myDefault;
  }

  public void setDefault(String defaultValue) {
    myDefault = defaultValue;
  }

  public String toString() {
    return myName + " " + mySqlType;
  }
}
