/*
 * Declares the column descriptions the IDE asks of a remote result set, one call per property,
 * each taking a 1-based column number from 1 to getColumnCount.
 */
package com.intellij.persistence.jdbc;

import java.rmi.Remote;
import java.rmi.RemoteException;
import java.sql.SQLException;

/**
 * The column descriptions of a result set of the driver process, seen from the IDE as a
 * {@link java.sql.ResultSetMetaData}.
 */
public interface RemoteResultSetMetaData extends Remote {
  int getColumnCount() throws RemoteException, SQLException;

  String getColumnName(int column) throws RemoteException, SQLException;

  String getColumnLabel(int column) throws RemoteException, SQLException;

  /**
   * Returns a java.sql.Types constant; getColumnTypeName gives the database's own type name and
   * getColumnClassName the Java class that getObject returns.
   */
  int getColumnType(int column) throws RemoteException, SQLException;

  String getColumnTypeName(int column) throws RemoteException, SQLException;

  String getColumnClassName(int column) throws RemoteException, SQLException;

  String getCatalogName(int column) throws RemoteException, SQLException;

  String getSchemaName(int column) throws RemoteException, SQLException;

  String getTableName(int column) throws RemoteException, SQLException;

  /**
   * Precision is the column size, for example digits for numbers or characters for text; scale is
   * the count of digits after the decimal point.
   */
  int getPrecision(int column) throws RemoteException, SQLException;

  int getScale(int column) throws RemoteException, SQLException;

  /**
   * Returns one of the ResultSetMetaData constants columnNoNulls, columnNullable or
   * columnNullableUnknown, not a boolean.
   */
  int isNullable(int column) throws RemoteException, SQLException;

  boolean isAutoIncrement(int column) throws RemoteException, SQLException;

  boolean isCaseSensitive(int column) throws RemoteException, SQLException;

  boolean isReadOnly(int column) throws RemoteException, SQLException;

  boolean isWritable(int column) throws RemoteException, SQLException;
}
