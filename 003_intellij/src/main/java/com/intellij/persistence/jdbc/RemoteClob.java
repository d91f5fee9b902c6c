package com.intellij.persistence.jdbc;

import java.rmi.Remote;
import java.rmi.RemoteException;
import java.sql.SQLException;

/**
 * A CLOB of the driver process, seen from the IDE as a {@link java.sql.Clob}; read in parts.
 */
public interface RemoteClob extends Remote {
  long length() throws RemoteException, SQLException;

  String getSubString(long pos, int length) throws RemoteException, SQLException;

  void free() throws RemoteException, SQLException;
}
