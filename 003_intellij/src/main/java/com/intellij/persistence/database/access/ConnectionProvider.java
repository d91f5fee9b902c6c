/*
 * A reference-counted holder of one JDBC connection together with at most one open statement and
 * result set. acquire opens the connection only when the counter leaves zero, and each acquire is
 * balanced by a release; the release that brings the count back to zero closes the connection.
 * executeQuery needs an acquired connection and closes the previous statement and result set
 * first, so one result must be fully read before the next query runs. forElement builds a provider
 * that records connection errors for getLastException instead of throwing them.
 */
package com.intellij.persistence.database.access;

import com.intellij.javaee.dataSource.SQLUtil;
import com.intellij.persistence.database.DbImplUtil;
import com.intellij.persistence.database.psi.DbElement;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;

public abstract class ConnectionProvider {
  /**
   * The number of outstanding acquire calls.
   */
  private int myUseCounter;

  protected Connection myConnection;
  protected ResultSet myResultSet;
  private Statement myStatement;
  protected Exception myLastException;

  public abstract Connection acquireImpl();

  public Connection getConnection() {
    return myConnection;
  }

  public int getUseCounter() {
    return myUseCounter;
  }

  public Exception getLastException() {
    // Reading the error clears it, so each failure is reported once.
    Exception result = myLastException;
    myLastException = null;
    return result;
  }

  public boolean acquire() {
    // Trace: the first acquire moves the counter from 0 to 1 and opens the connection; a second
    // moves it from 1 to 2 and reuses it. The counter rises even when acquireImpl yields null, so
    // the count returns to zero only if release is also called after a failed acquire.
    if (myUseCounter++ == 0) {
      myConnection = acquireImpl();
    }

    return myConnection != null;
  }

  public void release() {
    // The statement and result set are closed on every release, not only the last one.
    releaseResultSet();

    if (--myUseCounter == 0) {
      forceRelease();
    }
  }

  /**
   * The use counter is left untouched; acquire opens a connection only when the counter goes from
   * zero.
   */
  public void forceRelease() {
    SQLUtil.closeConnectionSafe(myConnection);
    myConnection = null;
  }

  private void releaseResultSet() {
    SQLUtil.closeResultSetSafe(myResultSet);
    myResultSet = null;
    SQLUtil.closeStatementSafe(myStatement);
    myStatement = null;
  }

  public ResultSet executeQuery(String query, Object... params) throws Exception {
    assert myConnection != null;
    releaseResultSet();

    Statement st = myConnection.createStatement();
    myStatement = st;
    // The query is a format pattern, so "SELECT * FROM %s" with "T" runs "SELECT * FROM T".
    myResultSet = st.executeQuery(String.format(query, params));

    return myResultSet;
  }

  public static ConnectionProvider forElement(final DbElement element) {
    return new ConnectionProvider() {
      public Connection acquireImpl() {
        try {
          return DbImplUtil.getConnection(element);
        }
        catch (Exception e) {
          // The exception is kept for getLastException, and returning null makes acquire report
          // false.
          myLastException = e;
        }
        return null;
      }
    };
  }
}
