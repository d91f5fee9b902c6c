/*
 * Exposes a driver CLOB to the IDE as a remote object; each call goes to the wrapped Clob through
 * invoke.
 */
package com.intellij.persistence.jdbc.impl;

import com.intellij.persistence.jdbc.RemoteClob;

import java.rmi.RemoteException;
import java.sql.Clob;
import java.sql.SQLException;

public class RemoteClobImpl extends RemoteObjectImpl implements RemoteClob {
  private final Clob myClob;

  public RemoteClobImpl(Clob clob) throws RemoteException {
    myClob = clob;
  }

  public long length() throws SQLException {
    return invoke(() -> myClob.length());
  }

  public String getSubString(long pos, int length) throws SQLException {
    return invoke(() -> myClob.getSubString(pos, length));
  }

  public void free() throws SQLException {
    try {
      // The unexport step sits in finally, so it runs even when the driver fails to free the CLOB.
      invokeVoid(() -> myClob.free());
    }
    finally {
      unexport();
    }
  }
}
