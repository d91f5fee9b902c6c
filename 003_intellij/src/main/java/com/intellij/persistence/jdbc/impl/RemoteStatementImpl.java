/*
 * Serves a driver Statement over RMI. Every call runs the driver method through invoke, so
 * failures come back as plain SQLExceptions. Result sets are exported through wrap with this
 * statement as their owner, and close unexports the wrapper after closing the driver statement.
 */
package com.intellij.persistence.jdbc.impl;

import com.intellij.persistence.jdbc.RemoteConnection;
import com.intellij.persistence.jdbc.RemoteResultSet;
import com.intellij.persistence.jdbc.RemoteStatement;

import java.rmi.RemoteException;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.Statement;

public class RemoteStatementImpl<S extends Statement> extends RemoteObjectImpl implements RemoteStatement {
  protected final S myStatement;
  /**
   * The connection wrapper passed in at construction; getConnection returns it without asking the
   * driver.
   */
  private final RemoteConnectionImpl myConnection;

  public RemoteStatementImpl(S statement, RemoteConnectionImpl connection) throws RemoteException {
    myStatement = statement;
    myConnection = connection;
  }

  /**
   * A null result set, for example from getResultSet when the current result is an update count,
   * stays null instead of being exported.
   */
  protected RemoteResultSet wrap(ResultSet resultSet) throws RemoteException {
    return resultSet == null ? null : new RemoteResultSetImpl(resultSet, this);
  }

  public boolean execute(String sql) throws SQLException {
    return invoke(() -> myStatement.execute(sql));
  }

  public RemoteResultSet executeQuery(String sql) throws RemoteException, SQLException {
    return wrap(invoke(() -> myStatement.executeQuery(sql)));
  }

  public int executeUpdate(String sql) throws SQLException {
    return invoke(() -> myStatement.executeUpdate(sql));
  }

  public RemoteResultSet getResultSet() throws RemoteException, SQLException {
    return wrap(invoke(() -> myStatement.getResultSet()));
  }

  public int getUpdateCount() throws SQLException {
    return invoke(() -> myStatement.getUpdateCount());
  }

  public boolean getMoreResults() throws SQLException {
    return invoke(() -> myStatement.getMoreResults());
  }

  public void setMaxRows(int max) throws SQLException {
    invokeVoid(() -> myStatement.setMaxRows(max));
  }

  public SQLWarning getWarnings() throws SQLException {
    // The warning chain is copied into plain SQLWarnings; null stays null.
    return transferable(invoke(() -> myStatement.getWarnings()));
  }

  public RemoteConnection getConnection() {
    return myConnection;
  }

  public void cancel() throws SQLException {
    invokeVoid(() -> myStatement.cancel());
  }

  public boolean isClosed() throws SQLException {
    return invoke(() -> myStatement.isClosed());
  }

  public void close() throws SQLException {
    try {
      invokeVoid(() -> myStatement.close());
    }
    finally {
      // Runs in finally, so the object stops being served even when the driver's close throws.
      unexport();
    }
  }
}
