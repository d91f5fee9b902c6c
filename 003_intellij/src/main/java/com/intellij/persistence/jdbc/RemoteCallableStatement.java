/*
 * Declares the remote side of a callable statement. The IDE registers out parameters, runs the
 * statement through the inherited execute methods, then reads each out parameter by its 1-based
 * index. LOB out parameters come back as remote handles that are read in parts, not as data.
 */
package com.intellij.persistence.jdbc;

import java.rmi.RemoteException;
import java.sql.Date;
import java.sql.SQLException;
import java.sql.Time;

/**
 * A callable statement of the driver process, seen from the IDE as a
 * {@link java.sql.CallableStatement}.
 */
public interface RemoteCallableStatement extends RemotePreparedStatement {
  /**
   * As in JDBC, out parameters are registered before the statement runs, and sqlType is a
   * java.sql.Types constant.
   */
  void registerOutParameter(int parameterIndex, int sqlType) throws RemoteException, SQLException;

  Object getObject(int parameterIndex) throws RemoteException, SQLException;

  String getString(int parameterIndex) throws RemoteException, SQLException;

  int getInt(int parameterIndex) throws RemoteException, SQLException;

  short getShort(int parameterIndex) throws RemoteException, SQLException;

  boolean getBoolean(int parameterIndex) throws RemoteException, SQLException;

  byte[] getBytes(int parameterIndex) throws RemoteException, SQLException;

  Date getDate(int parameterIndex) throws RemoteException, SQLException;

  Time getTime(int parameterIndex) throws RemoteException, SQLException;

  RemoteBlob getBlob(int parameterIndex) throws RemoteException, SQLException;

  RemoteClob getClob(int parameterIndex) throws RemoteException, SQLException;
}
