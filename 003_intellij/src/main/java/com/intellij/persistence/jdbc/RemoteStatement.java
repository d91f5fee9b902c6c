/*
 * Declares the remote side of a plain statement, which takes its SQL text on each execute call.
 */
package com.intellij.persistence.jdbc;

import java.rmi.Remote;
import java.rmi.RemoteException;
import java.sql.SQLException;
import java.sql.SQLWarning;

/**
 * A statement of the driver process, seen from the IDE as a {@link java.sql.Statement}.
 */
public interface RemoteStatement extends Remote {
  /**
   * As in JDBC, true means the first result is a result set, read with getResultSet. False means
   * an update count, read with getUpdateCount, and getMoreResults steps to the next result.
   */
  boolean execute(String sql) throws RemoteException, SQLException;

  RemoteResultSet executeQuery(String sql) throws RemoteException, SQLException;

  int executeUpdate(String sql) throws RemoteException, SQLException;

  RemoteResultSet getResultSet() throws RemoteException, SQLException;

  int getUpdateCount() throws RemoteException, SQLException;

  boolean getMoreResults() throws RemoteException, SQLException;

  /**
   * Zero means no limit on rows.
   */
  void setMaxRows(int max) throws RemoteException, SQLException;

  SQLWarning getWarnings() throws RemoteException, SQLException;

  RemoteConnection getConnection() throws RemoteException, SQLException;

  void cancel() throws RemoteException, SQLException;

  boolean isClosed() throws RemoteException, SQLException;

  void close() throws RemoteException, SQLException;
}
