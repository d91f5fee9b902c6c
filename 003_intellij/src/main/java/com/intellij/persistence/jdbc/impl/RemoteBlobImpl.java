/*
 * Exposes a driver BLOB to the IDE as a remote object; each call goes to the wrapped Blob through
 * invoke.
 */
package com.intellij.persistence.jdbc.impl;

import com.intellij.persistence.jdbc.RemoteBlob;

import java.rmi.RemoteException;
import java.sql.Blob;
import java.sql.SQLException;

public class RemoteBlobImpl extends RemoteObjectImpl implements RemoteBlob {
  private final Blob myBlob;

  public RemoteBlobImpl(Blob blob) throws RemoteException {
    myBlob = blob;
  }

  public long length() throws SQLException {
    return invoke(() -> myBlob.length());
  }

  public byte[] getBytes(long pos, int length) throws SQLException {
    return invoke(() -> myBlob.getBytes(pos, length));
  }

  public void free() throws SQLException {
    // The unexport step sits in finally, so it runs even when the driver fails to free the BLOB.
    try {
      invokeVoid(() -> myBlob.free());
    }
    finally {
      unexport();
    }
  }
}
