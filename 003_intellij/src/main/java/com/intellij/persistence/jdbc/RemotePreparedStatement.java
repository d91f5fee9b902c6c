/*
 * Declares the remote side of a prepared statement. The IDE sets parameters by 1-based index, then
 * runs the statement with execute, executeQuery or executeUpdate. These take no SQL, because the
 * text was given when the statement was prepared. Parameter values travel as arguments of remote
 * calls and so are serialized.
 */
package com.intellij.persistence.jdbc;

import java.rmi.RemoteException;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Date;
import java.sql.SQLException;
import java.sql.Time;
import java.sql.Timestamp;

/**
 * A prepared statement of the driver process, seen from the IDE as a
 * {@link java.sql.PreparedStatement}. Parameter values cross as data, LOBs as
 * {@link com.intellij.persistence.jdbc.impl.FileBlob} or {@link com.intellij.persistence.jdbc.impl.FileClob}.
 */
public interface RemotePreparedStatement extends RemoteStatement {
  boolean execute() throws RemoteException, SQLException;

  RemoteResultSet executeQuery() throws RemoteException, SQLException;

  int executeUpdate() throws RemoteException, SQLException;

  RemoteResultSetMetaData getMetaData() throws RemoteException, SQLException;

  void setNull(int parameterIndex, int sqlType) throws RemoteException, SQLException;

  /**
   * Without a target type the driver chooses the SQL type from the value's class; with one,
   * targetSqlType is a java.sql.Types constant.
   */
  void setObject(int parameterIndex, Object x) throws RemoteException, SQLException;

  void setObject(int parameterIndex, Object x, int targetSqlType) throws RemoteException, SQLException;

  void setString(int parameterIndex, String x) throws RemoteException, SQLException;

  void setBytes(int parameterIndex, byte[] x) throws RemoteException, SQLException;

  void setDate(int parameterIndex, Date x) throws RemoteException, SQLException;

  void setTime(int parameterIndex, Time x) throws RemoteException, SQLException;

  void setTimestamp(int parameterIndex, Timestamp x) throws RemoteException, SQLException;

  /**
   * The value must be serializable to be sent, as FileBlob and FileClob are; the driver process
   * then reads it from its file.
   */
  void setBlob(int parameterIndex, Blob x) throws RemoteException, SQLException;

  void setClob(int parameterIndex, Clob x) throws RemoteException, SQLException;
}
