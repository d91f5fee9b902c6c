package com.intellij.persistence.jdbc.impl;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.rmi.NoSuchObjectException;
import java.rmi.RemoteException;
import java.rmi.server.RMIServerSocketFactory;
import java.rmi.server.UnicastRemoteObject;
import java.sql.SQLException;
import java.sql.SQLWarning;

/**
 * Base of the objects the driver process serves over RMI. They listen on the loopback address
 * only. What they throw or return must be readable in the IDE, which lacks the driver's classes,
 * so driver exceptions are copied into plain JDBC ones.
 */
public abstract class RemoteObjectImpl extends UnicastRemoteObject {
  static final RMIServerSocketFactory LOOPBACK = new LoopbackServerSocketFactory();

  protected RemoteObjectImpl() throws RemoteException {
    super(0, null, LOOPBACK);
  }

  protected interface Call<T> {
    T call() throws Exception;
  }

  protected interface VoidCall {
    void call() throws Exception;
  }

  /**
   * Runs the call, turning what it throws into exceptions the IDE can read; errors such as running
   * out of memory pass as they are.
   */
  protected static <T> T invoke(Call<T> call) throws SQLException {
    try {
      return call.call();
    }
    catch (SQLException e) {
      throw transferable(e);
    }
    catch (Exception e) {
      SQLException result = new SQLException(e.toString());
      result.setStackTrace(e.getStackTrace());
      throw result;
    }
  }

  protected static void invokeVoid(VoidCall call) throws SQLException {
    invoke(() -> {
      call.call();
      return null;
    });
  }

  /**
   * A plain copy of the exception with its message, SQL state, error code, causes and chained
   * exceptions.
   */
  static SQLException transferable(SQLException e) {
    if (e == null) return null;
    SQLException result = e instanceof SQLWarning
                          ? new SQLWarning(e.getMessage(), e.getSQLState(), e.getErrorCode())
                          : new SQLException(e.getMessage(), e.getSQLState(), e.getErrorCode());
    result.setStackTrace(e.getStackTrace());
    Throwable cause = e.getCause();
    if (cause != null && cause != e) {
      result.initCause(cause instanceof SQLException ? transferable((SQLException)cause) : plainCopy(cause));
    }
    SQLException next = e.getNextException();
    if (next != null && next != e) {
      result.setNextException(transferable(next));
    }
    return result;
  }

  static SQLWarning transferable(SQLWarning warning) {
    return (SQLWarning)transferable((SQLException)warning);
  }

  private static Throwable plainCopy(Throwable t) {
    if (t instanceof Error && t.getClass().getName().startsWith("java.")) return t;
    Exception result = new Exception(t.toString());
    result.setStackTrace(t.getStackTrace());
    return result;
  }

  /**
   * The text a value that failed to load shows in the grid: a marker, the exception and its stack
   * trace.
   */
  static String failedToLoad(Throwable t) {
    StringWriter writer = new StringWriter();
    t.printStackTrace(new PrintWriter(writer));
    return "<failed to load>" + writer;
  }

  /**
   * Stops serving this object.
   */
  protected void unexport() {
    try {
      unexportObject(this, true);
    }
    catch (NoSuchObjectException ignored) {
    }
  }

  private static class LoopbackServerSocketFactory implements RMIServerSocketFactory {
    public ServerSocket createServerSocket(int port) throws IOException {
      return new ServerSocket(port, 0, InetAddress.getLoopbackAddress());
    }
  }
}
