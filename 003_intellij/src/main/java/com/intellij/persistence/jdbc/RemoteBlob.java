package com.intellij.persistence.jdbc;

import java.rmi.Remote;
import java.rmi.RemoteException;
import java.sql.SQLException;

/**
 * A BLOB of the driver process, seen from the IDE as a {@link java.sql.Blob}; read in parts.
 */
public interface RemoteBlob extends Remote {
  long length() throws RemoteException, SQLException;

  byte[] getBytes(long pos, int length) throws RemoteException, SQLException;

  void free() throws RemoteException, SQLException;
}
