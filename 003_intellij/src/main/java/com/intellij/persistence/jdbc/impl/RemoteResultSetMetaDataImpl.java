/*
 * Serves a driver's ResultSetMetaData over RMI, one remote call per question. Each method runs the
 * driver method through invoke, so a driver failure reaches the IDE as a plain SQLException.
 * Nothing is cached, so every call asks the driver again.
 */
package com.intellij.persistence.jdbc.impl;

import com.intellij.persistence.jdbc.RemoteResultSetMetaData;

import java.rmi.RemoteException;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;

public class RemoteResultSetMetaDataImpl extends RemoteObjectImpl implements RemoteResultSetMetaData {
  private final ResultSetMetaData myMetaData;

  public RemoteResultSetMetaDataImpl(ResultSetMetaData metaData) throws RemoteException {
    myMetaData = metaData;
  }

  /**
   * Gives the upper bound of the 1-based column indexes that the other methods accept.
   */
  public int getColumnCount() throws SQLException {
    return invoke(() -> myMetaData.getColumnCount());
  }

  /**
   * The column index goes to the driver unchanged; an index out of range fails in the driver and
   * comes back as an SQLException.
   */
  public String getColumnName(int column) throws SQLException {
    return invoke(() -> myMetaData.getColumnName(column));
  }

  public String getColumnLabel(int column) throws SQLException {
    return invoke(() -> myMetaData.getColumnLabel(column));
  }

  public int getColumnType(int column) throws SQLException {
    return invoke(() -> myMetaData.getColumnType(column));
  }

  public String getColumnTypeName(int column) throws SQLException {
    return invoke(() -> myMetaData.getColumnTypeName(column));
  }

  public String getColumnClassName(int column) throws SQLException {
    return invoke(() -> myMetaData.getColumnClassName(column));
  }

  public String getCatalogName(int column) throws SQLException {
    return invoke(() -> myMetaData.getCatalogName(column));
  }

  public String getSchemaName(int column) throws SQLException {
    return invoke(() -> myMetaData.getSchemaName(column));
  }

  public String getTableName(int column) throws SQLException {
    return invoke(() -> myMetaData.getTableName(column));
  }

  public int getPrecision(int column) throws SQLException {
    return invoke(() -> myMetaData.getPrecision(column));
  }

  public int getScale(int column) throws SQLException {
    return invoke(() -> myMetaData.getScale(column));
  }

  /**
   * Returns the driver's code as it is, one of the ResultSetMetaData constants columnNoNulls,
   * columnNullable or columnNullableUnknown.
   */
  public int isNullable(int column) throws SQLException {
    return invoke(() -> myMetaData.isNullable(column));
  }

  public boolean isAutoIncrement(int column) throws SQLException {
    return invoke(() -> myMetaData.isAutoIncrement(column));
  }

  public boolean isCaseSensitive(int column) throws SQLException {
    return invoke(() -> myMetaData.isCaseSensitive(column));
  }

  public boolean isReadOnly(int column) throws SQLException {
    return invoke(() -> myMetaData.isReadOnly(column));
  }

  public boolean isWritable(int column) throws SQLException {
    return invoke(() -> myMetaData.isWritable(column));
  }
}
