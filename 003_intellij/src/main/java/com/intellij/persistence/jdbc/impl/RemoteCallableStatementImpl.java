/*
 * Serves a driver CallableStatement to the IDE. The prepared-statement behaviour comes from
 * RemotePreparedStatementImpl, and this class adds registering and reading out parameters. Each
 * call runs through invoke on the wrapped statement. Plain values are returned unchanged,
 * getObject values are converted before they cross, and LOBs are wrapped in new remote objects.
 */
package com.intellij.persistence.jdbc.impl;

import com.intellij.persistence.database.console.ExternalObjectConverter;
import com.intellij.persistence.jdbc.RemoteBlob;
import com.intellij.persistence.jdbc.RemoteCallableStatement;
import com.intellij.persistence.jdbc.RemoteClob;

import java.rmi.RemoteException;
import java.sql.Blob;
import java.sql.CallableStatement;
import java.sql.Clob;
import java.sql.Date;
import java.sql.SQLException;
import java.sql.Time;

public class RemoteCallableStatementImpl extends RemotePreparedStatementImpl<CallableStatement> implements RemoteCallableStatement {
  public RemoteCallableStatementImpl(CallableStatement statement, RemoteConnectionImpl connection) throws RemoteException {
    super(statement, connection);
  }

  public void registerOutParameter(int parameterIndex, int sqlType) throws SQLException {
    invokeVoid(() -> myStatement.registerOutParameter(parameterIndex, sqlType));
  }

  public Object getObject(int parameterIndex) throws SQLException {
    // The raw value goes through ExternalObjectConverter.objectToObject with a null second
    // argument, then through RemoteResultSetImpl.transferableValue, before it is returned.
    return RemoteResultSetImpl.transferableValue(ExternalObjectConverter.objectToObject(invoke(() -> myStatement.getObject(parameterIndex)), null));
  }

  public String getString(int parameterIndex) throws SQLException {
    return invoke(() -> myStatement.getString(parameterIndex));
  }

  /**
   * As in JDBC, a SQL NULL comes back as 0 here and from getShort, and as false from getBoolean.
   */
  public int getInt(int parameterIndex) throws SQLException {
    return invoke(() -> myStatement.getInt(parameterIndex));
  }

  public short getShort(int parameterIndex) throws SQLException {
    return invoke(() -> myStatement.getShort(parameterIndex));
  }

  public boolean getBoolean(int parameterIndex) throws SQLException {
    return invoke(() -> myStatement.getBoolean(parameterIndex));
  }

  public byte[] getBytes(int parameterIndex) throws SQLException {
    return invoke(() -> myStatement.getBytes(parameterIndex));
  }

  public Date getDate(int parameterIndex) throws SQLException {
    return invoke(() -> myStatement.getDate(parameterIndex));
  }

  public Time getTime(int parameterIndex) throws SQLException {
    return invoke(() -> myStatement.getTime(parameterIndex));
  }

  public RemoteBlob getBlob(int parameterIndex) throws RemoteException, SQLException {
    Blob blob = invoke(() -> myStatement.getBlob(parameterIndex));
    // A null BLOB stays null. Otherwise each call makes a new RemoteBlobImpl, whose free both
    // frees the driver BLOB and unexports the wrapper.
    return blob == null ? null : new RemoteBlobImpl(blob);
  }

  public RemoteClob getClob(int parameterIndex) throws RemoteException, SQLException {
    Clob clob = invoke(() -> myStatement.getClob(parameterIndex));
    // Same as getBlob, using RemoteClobImpl.
    return clob == null ? null : new RemoteClobImpl(clob);
  }
}
