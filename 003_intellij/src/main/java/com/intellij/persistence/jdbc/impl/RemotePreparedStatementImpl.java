/*
 * Serves a driver PreparedStatement over RMI and adds the parameterized execute, query, update and
 * parameter setters to what RemoteStatementImpl offers. Each call runs the driver method through
 * invoke, so failures arrive as plain SQLExceptions. Query results are exported through the
 * inherited wrap and tied back to this statement.
 */
package com.intellij.persistence.jdbc.impl;

import com.intellij.persistence.jdbc.RemotePreparedStatement;
import com.intellij.persistence.jdbc.RemoteResultSet;
import com.intellij.persistence.jdbc.RemoteResultSetMetaData;

import java.rmi.RemoteException;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Time;
import java.sql.Timestamp;

public class RemotePreparedStatementImpl<S extends PreparedStatement> extends RemoteStatementImpl<S> implements RemotePreparedStatement {
  public RemotePreparedStatementImpl(S statement, RemoteConnectionImpl connection) throws RemoteException {
    super(statement, connection);
  }

  public boolean execute() throws SQLException {
    return invoke(() -> myStatement.execute());
  }

  public RemoteResultSet executeQuery() throws RemoteException, SQLException {
    // A null result set stays null. Otherwise the new RemoteResultSetImpl records this wrapper, so
    // its getStatement answers this object.
    return wrap(invoke(() -> myStatement.executeQuery()));
  }

  public int executeUpdate() throws SQLException {
    return invoke(() -> myStatement.executeUpdate());
  }

  public RemoteResultSetMetaData getMetaData() throws RemoteException, SQLException {
    // Drivers may return null when they cannot describe the result before execution; that null is
    // passed on rather than wrapped.
    ResultSetMetaData metaData = invoke(() -> myStatement.getMetaData());
    return metaData == null ? null : new RemoteResultSetMetaDataImpl(metaData);
  }

  /**
   * Parameter indexes are 1-based as in JDBC and reach the driver unchanged, so a bad index fails
   * in the driver and comes back as an SQLException.
   */
  public void setNull(int parameterIndex, int sqlType) throws SQLException {
    invokeVoid(() -> myStatement.setNull(parameterIndex, sqlType));
  }

  public void setObject(int parameterIndex, Object x) throws SQLException {
    invokeVoid(() -> myStatement.setObject(parameterIndex, x));
  }

  public void setObject(int parameterIndex, Object x, int targetSqlType) throws SQLException {
    invokeVoid(() -> myStatement.setObject(parameterIndex, x, targetSqlType));
  }

  public void setString(int parameterIndex, String x) throws SQLException {
    invokeVoid(() -> myStatement.setString(parameterIndex, x));
  }

  public void setBytes(int parameterIndex, byte[] x) throws SQLException {
    invokeVoid(() -> myStatement.setBytes(parameterIndex, x));
  }

  public void setDate(int parameterIndex, Date x) throws SQLException {
    invokeVoid(() -> myStatement.setDate(parameterIndex, x));
  }

  public void setTime(int parameterIndex, Time x) throws SQLException {
    invokeVoid(() -> myStatement.setTime(parameterIndex, x));
  }

  public void setTimestamp(int parameterIndex, Timestamp x) throws SQLException {
    invokeVoid(() -> myStatement.setTimestamp(parameterIndex, x));
  }

  public void setBlob(int parameterIndex, Blob x) throws SQLException {
    invokeVoid(() -> myStatement.setBlob(parameterIndex, x));
  }

  public void setClob(int parameterIndex, Clob x) throws SQLException {
    invokeVoid(() -> myStatement.setClob(parameterIndex, x));
  }
}
